package com.lorrofen.checkout;

import java.util.EventListener;

/**
 * <p>Title: KrmListener</p>
 * <p>Description: Event listener that reports the beginning and completion of a KrmLoader session</p>
 */

public interface KrmListener extends EventListener {

   public abstract void onStart();


   /**
    * Called from shutdown with the ending status; exception may be null.
    */
   public abstract void onComplete( int status, KrmException exception );
}  // end interface KrmListener
