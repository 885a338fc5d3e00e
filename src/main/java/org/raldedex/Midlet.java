/*
 * Application entry point: the constructor publishes the MIDlet, its Display and a GameCanvas that
 * starts on a SplashScreen through static fields; startApp then makes that canvas current and
 * notifies it, and pauseApp notifies it of hiding.
 */
package org.raldedex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SplashScreen;

public class Midlet extends MIDlet {

    public Midlet()
    {
        instance = this;
        display = Display.getDisplay(this);
        GameCanvas.paused = false;
        canvas = new GameCanvas(new SplashScreen());
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        canvas.hideNotify();
    }

    protected void startApp()
    {
        display.setCurrent(canvas);
        canvas.showNotify();
    }

    public static Midlet instance;
    public static Display display;
    public static GameCanvas canvas;
}
