// Stand-in for Answers (com.crashlytics.android.answers): a kit for Fabric.with, reporting nothing.
package com.crashlytics.android.answers;

public class Answers {
}
