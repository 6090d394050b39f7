// Stand-in for the part of the nornevik cloud client SDK that 002_com does not ship (not served anywhere):
// only what the shipped SDK classes and AlibabaAPI call.
// The vendor's own sign-in screen is not rebuilt: this activity only holds the result intent that
// AliNornevikClient reads (extras "accesstoken" and "refreshtoken").
package com.nornevik.samsung_sdk.ui;

import android.app.Activity;
import android.content.Intent;

public class SamsungContext extends Activity {
    public static Intent result;
}
