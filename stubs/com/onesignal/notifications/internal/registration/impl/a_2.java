// Stand-in for the push SDK's permission-dialog owner object.
package com.onesignal.notifications.internal.registration.impl;

public class a_2 {
}
