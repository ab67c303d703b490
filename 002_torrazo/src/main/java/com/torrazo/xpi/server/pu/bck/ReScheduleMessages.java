/*
 * Declares an empty public class that has no fields or methods.
 */
package com.torrazo.xpi.server.pu.bck;

public class ReScheduleMessages
{
}
