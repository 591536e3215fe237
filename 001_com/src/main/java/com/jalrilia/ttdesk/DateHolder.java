/*
 * Lets callers read and replace an object's single Date value.
 */
package com.jalrilia.ttdesk;

import java.util.Date;

interface DateHolder
{
  Date getDate();

  void setDate(Date date);
}
