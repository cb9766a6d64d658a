package com.miritec.android.data.safety;

import java.io.File;

/**
 * What is known of a registered offender: name, photo, description and charges. Texts the server
 * does not send stay empty.
 */
public class OffenderInfo {

    /**
     * Every text starts as "" rather than null; only photoFile starts null.
     */
    public String fullName = "";
    /**
     * The full URL of the photo.
     */
    public String photoLocation = "";
    public String age = "";
    public String dob = "";
    public String eyes = "";
    public String gender = "";
    public String hair = "";
    public String height = "";
    public String race = "";
    public String weight = "";
    /**
     * The charges; empty until the details have been loaded.
     */
    public String offence = "";
    /**
     * The cached copy of the photo.
     */
    public File photoFile;

    /**
     * Lists every field; photoFile prints as its path, or as "null" when there is none.
     */
    @Override
    public String toString() {
        return "OffenderInfo [fullName=" + fullName + ", photoLocation=" + photoLocation
                + ", age=" + age + ", dob=" + dob + ", eyes=" + eyes + ", gender=" + gender
                + ", hair=" + hair + ", height=" + height + ", race=" + race
                + ", weight=" + weight + ", offence=" + offence + ", photoFile=" + photoFile + "]";
    }
}
