/*
 * Robolectric test that binds a CustomCheckboxPreference to the standard preference layout and
 * checks that the title view is no longer held to one line.
 */
package com.renletix.djrmxttdonate;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void aBoundTitleWrapsOntoSeveralLines() {
        CustomCheckboxPreference preference =
                new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // Forces single-line mode first, so only onBindViewHolder can lift the limit.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Integer.MAX_VALUE is the value TextView uses for an unlimited line count.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
