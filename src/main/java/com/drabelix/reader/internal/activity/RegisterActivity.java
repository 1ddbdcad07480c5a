/*
 * An activity with no members of its own, so all behaviour comes from BaseActivity.
 */
package com.drabelix.reader.internal.activity;

public class RegisterActivity extends BaseActivity {

}
