/*
 * An empty AppCompatActivity subclass that BaseActivity extends; it declares nothing itself.
 */
package com.peldelio.framework;

import android.support.v7.app.AppCompatActivity;

public abstract class ActivitySuperclass extends AppCompatActivity
{
}
