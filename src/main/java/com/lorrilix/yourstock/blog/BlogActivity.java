package com.lorrilix.yourstock.blog;

import android.app.Activity;

public class BlogActivity extends Activity {
}
