/*
 * Stand-in for the ad SDK's user info: the user's year of birth, gender and age that go with an
 * ad request.
 */
package com.zalteza.zapr.basesdk.model;

public class UserInfo {

    private int mYob;
    private String mGender;
    private int mAge;

    public void setYob(int yob) {
        mYob = yob;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public void setAge(int age) {
        mAge = age;
    }
}
