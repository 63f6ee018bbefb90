/*
 * Reuses the parent's page with the content policy strings, passed from the no-argument
 * constructor that the system calls.
 */
package com.jalvalin.randomneighborchatEnglish;

/**
 * Shows the content policy that applies in chats, rooms and posts.
 */
public class Policy_Activity_CRA extends Policy_Activity {

    public Policy_Activity_CRA() {
        super(R.string.contentPolicyHeader, R.string.contentPolicy);
    }
}
