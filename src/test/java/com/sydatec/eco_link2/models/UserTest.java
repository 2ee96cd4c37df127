/*
 * A single Robolectric test checks User.rightsTotem against the current user's totem list, and
 * tearDown clears the static current user so it does not carry over into other tests.
 */
package com.sydatec.eco_link2.models;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTest {

    @After
    public void tearDown() {
        User.currentUser = null;
    }

    @Test
    public void rightsTotemMatchesTheLastNineCharactersIgnoringCase() {
        // Four cases are checked: no current user, a matching tail written with other case and
        // punctuation, a tail that differs in its last digit, and a bare ten-digit number, which
        // must not match.
        assertFalse(User.rightsTotem("ETOT-0123456789"));
        User.currentUser = new User();
        User.currentUser.setListTotem(new ArrayList<>(Arrays.asList("short", "XY-0123456789")));
        assertTrue(User.rightsTotem("etot0123456789"));
        assertFalse(User.rightsTotem("ETOT-0123456788"));
        assertFalse(User.rightsTotem("0123456789"));
    }
}
