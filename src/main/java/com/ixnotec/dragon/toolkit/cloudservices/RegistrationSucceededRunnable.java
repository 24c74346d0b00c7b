/*
 * A runnable posted to a waiter's queue that hands it a registration. Its reference was counted
 * before posting, so the receiver must call release once to balance it.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;

final class RegistrationSucceededRunnable implements Runnable {
   final CloudRegistration registration;
   final CloudRegistration.RegistrationEntry.RegistrationWaiter waiter;

   RegistrationSucceededRunnable(CloudRegistration reg, CloudRegistration.RegistrationEntry.RegistrationWaiter waiter) {
      this.registration = reg;
      this.waiter = waiter;
   }

   public final void run() {
      Logger.debug(CloudRegistration.class, "handleNewRegistrationSucceeded() onNewRegistrationSucceeded(" + registration + ") on new");
      waiter.callback.onNewRegistrationSucceeded(registration);
   }
}
