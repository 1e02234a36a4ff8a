package com.fenvarix.greenapplesalons.integration;

import java.io.Serializable;
import java.util.Date;

/** One appointment row of MillList, handed to BookConfirm as the "millObj" extra. */
public class MillObj implements Serializable {

    public String location;
    public int apptId;
    public String apptService, empName, ap_id, apd_id, staff_id, service_id, time, apptDate;
    public Date date;

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAp_id() {
        return ap_id;
    }

    public String getApd_id() {
        return apd_id;
    }
}
