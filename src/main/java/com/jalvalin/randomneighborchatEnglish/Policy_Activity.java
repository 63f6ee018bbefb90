/*
 * Shows a string resource as a scrolling page titled by another string resource, and builds its
 * views in code: a padded text view inside a scroll view, with email addresses and web links made
 * tappable. The system creates activities through the no-argument constructor, so a subclass picks
 * its strings by calling the two-argument constructor from its own no-argument one.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the terms of use. Policy_Activity_CRA shows the content policy the same way.
 */
public class Policy_Activity extends AppCompatActivity {

    public final int titleId, textId;

    public Policy_Activity() {
        this(R.string.termsOfUseHeader, R.string.termsOfUse);
    }

    public Policy_Activity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleId);
        TextView policyText = new TextView(this);
        // 16 dp in pixels, truncated by the cast: a density of 2.625 gives 42.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(textId);
        Linkify.addLinks(policyText, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(policyText);
        setContentView(scrollView);
    }
}
