/*
 * Contract for delivering a Notification and reporting the outcome as a Boolean.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.xpipe.entities.Notification;

public interface NotificationSender
{
    public Boolean send(Notification notification);
}
