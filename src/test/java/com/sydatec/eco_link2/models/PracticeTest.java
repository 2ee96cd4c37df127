package com.sydatec.eco_link2.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PracticeTest {

    /** The sound of a count and the statement file read back the practice names they are given. */
    @Test
    public void everyPracticeNameReadsBackAsItself() {
        for (Practice.PracticeName name : Practice.PracticeName.values()) {
            assertEquals(name, Practice.practiceNameFromString(Practice.stringFromPracticeName(name)));
        }
    }
}
