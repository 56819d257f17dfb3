package is.meldetix.bird.gdr;

import is.meldetix.thread.ThreadContext;
import is.meldetix.thread.ThreadManager;
import is.meldetix.util.Util;

import net.gopro.gdr.Reader;
import net.gopro.gdr.Router;

/**
 * Runnable used by the thread manager to trigger one reader and wait until its kick has been
 * processed.
 */
public class ReaderThread implements Runnable {
	
	public final void run() {
       ThreadContext tc = ThreadManager.getContext(this);
       // The context name is split on ':' into parts 1 and 2, which are the router name and the
       // reader name.
       String s = tc.getProperties().getProperty("name");
       String rname = Util.split(s, ':', 1);
       String name = Util.split(s, ':', 2);
       
       Router router = Install.getRouterByName(rname);
       Reader r = router.getReaders().getReaderByName(name);
       r.kick();
       // Polls once a second until the reader clears its kick flag, or until the item is stopped.
       while (r.getKick()) {
       	try {
   			Thread.sleep(1000L);
   		} catch (InterruptedException e) {
   			return;
   		}
       }
	}
    
}
