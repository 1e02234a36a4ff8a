package com.fenvarix.greenapplesalons.integration;

/** What the last appointments download said: its appt_type and whether it held appointments. */
public class ConfirmAppts {

    public static boolean isMillorBiz, ApptisEmpty;
}
