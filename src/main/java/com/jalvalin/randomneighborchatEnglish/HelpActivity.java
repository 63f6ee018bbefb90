/*
 * Help screen activity that adds nothing to FragmentActivity's default behavior.
 */
package com.jalvalin.randomneighborchatEnglish;

import androidx.fragment.app.FragmentActivity;

public class HelpActivity extends FragmentActivity {
}
