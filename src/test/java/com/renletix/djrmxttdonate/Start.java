/*
 * Started by JUnit as if it were a test, this runs a TrackServer on the fixed port 8765 and starts
 * the activity the same way ScreenTest does. It then prints the view tree once, and the server
 * stops when the try block ends.
 */
package com.renletix.djrmxttdonate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.TrackServer;

/**
 * Starts the app under Robolectric, with the stub track server on the port that the app's
 * track_server setting names, does the host's part and prints what the screen shows. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (TrackServer server = new TrackServer(new File("stubs/tracks"), 8765)) {
            Host host = new Host();
            host.bind(AudioCacheService.class);
            Audioplayer_1586188830_28fdd2588b activity =
                    Robolectric.buildActivity(Audioplayer_1586188830_28fdd2588b.class).setup().get();
            host.run();
            System.out.println("== " + activity.getTitle() + " (tracks from " + server.url() + ")");
            print(activity.findViewById(android.R.id.content), "");
        }
    }

    /**
     * Prints the tree depth first, indenting each level by two more spaces. Button is checked
     * first because it is a subclass of TextView, so buttons print in brackets and other text
     * views print plain.
     */
    private static void print(View view, String indent) {
        if (view instanceof Button)
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
