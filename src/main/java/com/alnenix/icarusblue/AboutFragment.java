/*
 * Shows the app's version name and, when a device is connected, the bootloader, software and
 * firmware strings held in MainActivity's static fields. When no device is connected, each of
 * those three shows a not-connected text. The values are read once per view creation, so they do
 * not update while shown.
 */
package com.alnenix.icarusblue;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnenix.icarusblue.interfaces.IOnFocusListenable;
import com.alnenix.navigationdrawer.BuildConfig;

public class AboutFragment extends Fragment implements IOnFocusListenable {
    TextView BootloaderSW, IcarusBlueSW, IcarusBlueFrmWr, IcarusBlueApp;

    String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        Log.d(TAG, "              onCreateView");


        BootloaderSW = rootView.findViewById(R.id.abouttextView_bootloader);
        IcarusBlueSW = rootView.findViewById(R.id.abouttextView_IcarusBlue);
        IcarusBlueFrmWr = rootView.findViewById(R.id.abouttextView_BlueFirmware);
        IcarusBlueApp = rootView.findViewById(R.id.abouttextView_Appversion);

        // The version comes from the BuildConfig of com.alnenix.navigationdrawer, not of this
        // package.
        IcarusBlueApp.setText(BuildConfig.VERSION_NAME);

        if(MainActivity.DeviceConnected_flg){
            BootloaderSW.setText(MainActivity.BootloaderSW);
            IcarusBlueSW.setText(MainActivity.IcarusBlueSW);
            IcarusBlueFrmWr.setText(MainActivity.IcarusBlueFrmwr);
        }else{
            BootloaderSW.setText(R.string.AboutFragment_IcarusBlueNotConnected);
            IcarusBlueSW.setText(R.string.AboutFragment_IcarusBlueNotConnected);
            IcarusBlueFrmWr.setText(R.string.AboutFragment_IcarusBlueNotConnected);
        }

        return rootView;
    }


    @Override
    public void onPause() {
        Log.d(TAG, "            onPause()");
        super.onPause();
    } //onPause()

    @Override
    public void onResume() {
        Log.d(TAG, "         onResume()");
        super.onResume();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "                            onDestroy()");
        super.onDestroy();
    }


    /**
     * Focus changes need no action here; the method exists to satisfy IOnFocusListenable.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
