/*
 * Lets a panel offer page setup and printing of itself.
 */
package com.jalrilia.ttdesk;

interface PrintablePanel
{
    public void doPageSetup();

    public void printMe();
}
