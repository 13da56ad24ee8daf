package com.alnenix.icarusblue.interfaces;

/**
 * Has the same signature as Activity.onWindowFocusChanged, so an implementer can be handed that
 * focus flag.
 */
public interface IOnFocusListenable {
    void onWindowFocusChanged(boolean hasFocus);
}
