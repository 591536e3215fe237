package com.jalrilia.ttdesk;

import java.util.Date;

/**
    Something that holds a date that can be read and set.
*/
interface DateHolder {
    Date getDate();
    /**
     * DateButton stores midnight of the given date and notifies its listener.
     */
    void setDate(Date newDate);
} // end of interface DateHolder
