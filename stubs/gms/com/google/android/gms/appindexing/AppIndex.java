/*
 * Stand-in for Google's App Indexing API, which no registry serves: only AppIndex.API, so that
 * GoogleApiClient.Builder.addApi(AppIndex.API) builds. Its client reaches no service; without
 * Google Play services the GoogleApiClient fails to connect, as it does on such a device.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AppIndex {
    private static final Api.ClientKey<GmsClient<IInterface>> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<GmsClient<IInterface>, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<GmsClient<IInterface>, Api.ApiOptions.NoOptions>() {
                @Override
                public GmsClient<IInterface> buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                                         GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new GmsClient<IInterface>(context, looper, 0, settings, callbacks, listener) {
                        @Override
                        protected IInterface createServiceInterface(IBinder binder) {
                            // In this stub any binder gives a null service interface, whereas the
                            // library's App Indexing client wraps the binder in its service
                            // interface.
                            return null;
                        }

                        @Override
                        protected String getServiceDescriptor() {
                            return "com.google.android.gms.appindexing.internal.IAppIndexingService";
                        }

                        @Override
                        protected String getStartServiceAction() {
                            return "com.google.android.gms.icing.INDEX_SERVICE";
                        }
                    };
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API", CLIENT_BUILDER, CLIENT_KEY);

    private AppIndex() {
    }
}
