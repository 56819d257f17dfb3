/*
 * Runs a loop that passes one directory and a one-day span in milliseconds to Util.deleteOldFiles,
 * then sleeps a day; stopThread sets the flag and interrupts that sleep.
 */
package is.meldetix.bird.gdr;

import is.meldetix.util.Util;

import java.io.File;

final class CleanAttachmentsThread extends Thread {
	
	 private File dir;
	 private boolean stop;

	 public CleanAttachmentsThread(File dir) {
	     this.dir = dir;
	 }

	 public final void run() {
		 while (!stop) {
			 Util.deleteOldFiles(dir, 1000L*60*60*24);
			 try {
				 if (!stop)
					 sleep(1000L*60*60*24);
			 } catch (InterruptedException e) {
			 }
		 }
	 }
	
	 public final void stopThread() {
		 this.stop = true;
		 interrupt();
	 }

}
