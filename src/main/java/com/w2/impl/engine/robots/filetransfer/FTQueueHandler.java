package com.w2.impl.engine.robots.filetransfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.logging.LoggingHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one file transfer at a time on its own thread. A StartTransfer message blocks this thread
 * until the current transfer's latch is counted down, so every later StartTransfer stays queued
 * behind it. A CancelTransfer is handled at once, on the thread that sends it.
 */
public class FTQueueHandler extends HandlerThread
{
   private final String TAG;
   // Written on this handler thread and read by onEvent() on the event's thread.
   private volatile FileTransfer curTxfr;
   // Counted down already, so an event before the first transfer has a latch to count down.
   private volatile CountDownLatch latch = new CountDownLatch(0);
   private Handler mHandler;

   public enum CommandType {
      StartTransfer(0),
      CancelTransfer(1);

      private final int value;
      
      private CommandType(int val) {
         this.value = val;
      }
      
      public int getValue() {
         return value;
      }
      
      /**
       * Unknown values are logged and mapped to StartTransfer rather than rejected.
       */
      public static CommandType EnumFromValue(int value){
         switch (value) {
            case 0:
               return CommandType.StartTransfer;
            case 1:
               return CommandType.CancelTransfer;
         }
         LoggingHelper.e("FTQueueHandler", "Invalid commandType: " + value);
         return CommandType.StartTransfer;
      }

   }
   
   
   public FTQueueHandler(int robotId, String robotName) {
      super("FTQueueHandler(" + robotName + ")");
      
      TAG = String.format("BTQueueWorker(%s)",robotName);
      // receive FileTransferEvents so a transfer waiting on the latch can be released.
      EventBusFactoryInternal.getRobotInternalEventBus(robotId).register(this);
      
      //start the HandlerThread.
      start();
      
      // Must come after start(), because getLooper() needs the started thread's looper.
      mHandler =  new Handler(getLooper()) {
         /*
          * This thread waits while a transfer runs, so a cancel queued behind it would only run
          * once the transfer had ended.
          */
         @Override
         public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.what == CommandType.CancelTransfer.getValue()) {
               handleMessage(msg);
               return true;
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
         }

         /*
          * msg.what --> command type
          * msg.obj --> the file transfer obj. 
          */
         @Override
         public void handleMessage(Message msg) {
            if (msg == null) {
               LoggingHelper.e(TAG, "Handler receives null messsage.");
               return;
            }
            if(!(msg.obj instanceof FileTransfer)){
               LoggingHelper.e(TAG, "Message obj is not FileTransfer. Ignore.");
               return;
            }
            
            CommandType ct = CommandType.EnumFromValue(msg.what);
            switch(ct){
               case StartTransfer:
                  LoggingHelper.i(TAG, "Start file transfer.");
                  curTxfr = (FileTransfer) msg.obj;
                  startFileTxfr(curTxfr);
                  break;
               case CancelTransfer:
                  LoggingHelper.i(TAG, "Cancel file transfer.");
                  FileTransfer transferToCancel = (FileTransfer) msg.obj;
                  // A mismatched cancel is only logged; the transfer named in the message is still
                  // cancelled.
                  if(curTxfr != null && curTxfr != transferToCancel) {
                     LoggingHelper.e(TAG, "The filetransfer cancelling is not the current transfer. Please cancel the current transfer first.");
                  }
                  if(!transferToCancel.isInTerminalState()) {
                     transferToCancel.cancelTransfer();
                  }else {
                     LoggingHelper.i(TAG, "Filetransfer in terminal state already. ");
                  }
                  break;
            }
         }
      };
   }
   
   public Handler getHandler() {
      return mHandler;
   }
   
   private void startFileTxfr(FileTransfer fileTransfer) {
      try {

         if (!fileTransfer.isInTerminalState()) {
            // Made before the transfer starts, so an end posted while it starts counts it down.
            // This handler thread then parks until onEvent() or resumeThread() has done so.
            latch = new CountDownLatch(1);
            fileTransfer.startTransfer();
            
            latch.await();
         } else {
            LoggingHelper.e(TAG,
                  "Calling startTransfer on a process that's terminated.");
         }
      }
      catch (InterruptedException e) {
         LoggingHelper.w(e, TAG,
               "Timeout waiting for write response for fileTransfer: %s",
               curTxfr);
      }
      finally {
         // Cleared on every exit path, so onEvent() and later commands see no current transfer.
         curTxfr = null;
      }
   }

   /**
    * Releases the waiting thread without checking the transfer's state.
    */
   public void resumeThread() {
      latch.countDown();
   }

   /**
    * Receives events from the robot's internal event bus. Counts down only when no transfer is
    * current or the current one has reached a terminal state.
    */
   public void onEvent(FileTransferEvent event) {
      if (curTxfr == null || curTxfr.isInTerminalState()) {
         latch.countDown();
      }

   }
   
}
