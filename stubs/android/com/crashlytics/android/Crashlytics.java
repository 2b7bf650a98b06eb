// Stand-in for Fabric, Crashlytics and Answers, which no registry serves: only the members the app calls. Answers logs each event.
package com.crashlytics.android;

public class Crashlytics {
}
