/*
 * Delivers a registration failure to one waiter. It is posted to that waiter's own queue, so the
 * callback runs there instead of on the thread that handled the response.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.impl.Logger;

final class RegistrationFailedRunnable implements Runnable {
   final CloudError error;
   final CloudRegistration.RegistrationEntry.RegistrationWaiter waiter;

   RegistrationFailedRunnable(CloudError error, CloudRegistration.RegistrationEntry.RegistrationWaiter waiter) {
      this.error = error;
      this.waiter = waiter;
   }

   public final void run() {
      Logger.debug(CloudRegistration.class, "handleNewRegistrationFailed() onNewRegistrationFailed(" + error + ")");
      waiter.callback.onNewRegistrationFailed(this.error);
   }
}
