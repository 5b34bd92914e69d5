package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

import java.util.List;

/**
 * Bluetooth scans run on their own thread.  In it, we will implement a state machine that controls the scanning states.
 * 
 * During a standard StartScan command, we will cycle through states:
 * 
 * ---> Scanning (X secs)
 *       |
 *       |
 *      \|/
 * ----Sleeping (Y secs)
 * 
 * Case 1:
 * E.g  
 *   Scanning for X seconds, sleep for Y seconds --> start scanning again ...
 * ......
 *   Scanning for X seconds, sleep for Y seconds --> (stop command)
 * 
 * Case 2:  
 * A StartScan while Scanning restarts the cycle:
 * 
 *      ---->StartScan      
 *      |
 *      |     
 *      |   
 * ---Scanning (X secs)-->|--Sleep (Y secs)-->
 * |    |     
 * |    |
 * |    --->StartScan  
 * |                                    
 * |<--------------------------  
 *        
 */
public class BTScanner extends HandlerThread {

   private static final String TAG = "BTScanner";
   private static final int DEFAULT_SLEEP_MILLIS = 2000;
   /**
    * Nonzero scan lengths below this are raised to it.
    */
   private static final int SCAN_MINIMUM_PERIOD_MILLIS = 4000;

   /**
    * Message 'what' codes. The actions also pass them to removeMessages to drop pending commands.
    */
   private static final int START = 1;
   private static final int STOP = 0;
   private static final int SLEEP = 2;

   private int scanLengthMillis;
   private int sleepLengthMillis;
   private int scanCount = 0;
   private BluetoothAdapter.LeScanCallback mPreLollipopScanCallback;
   private ScanCallback mLollipopScanCallback;
   private final RobotManagerImpl.RobotScanResult mRobotScanResult;
   private final BluetoothAdapter btAdapter;
   private Handler mHandler;

   /**
    * Internal control events.
    */
   private enum Trigger {
      StartScan,
      Sleep,
      Stop,
   }

   /**
    * States the BTScanner thread can be in.
    */
   public enum State {
      Stopped,
      /**
       * When scanning for robots.
       */
      Scanning,
      Sleeping,
      Restarting,
   };

   /**
    * Make a timed scan request.
    * @param scanLenMillis time to scan for
    * @param sleepLenMillis time to remain inactive before starting next scan.
    */
   public void startPeriodicScan(int scanLenMillis, int sleepLenMillis) {
      // Zero passes through unchanged. For example, 1000 becomes 4000, and 0 stays 0.
      if (scanLenMillis < SCAN_MINIMUM_PERIOD_MILLIS && scanLenMillis != 0) {
         this.scanLengthMillis = SCAN_MINIMUM_PERIOD_MILLIS;
      } else {
         this.scanLengthMillis = scanLenMillis;
      }
      // State changes happen only on the handler thread, so callers on other threads never fire
      // the state machine directly.
      Message m = createMsg(START, this.scanLengthMillis, sleepLenMillis);
      mHandler.sendMessage(m);
   }

   /**
    * Make a timed scan request with default time between scan cycles.
    * @param scanLenMillis time to scan for
   */

   public void startPeriodicScan(int scanLenMillis) {
      startPeriodicScan(scanLenMillis, DEFAULT_SLEEP_MILLIS);
   }

   /**
    * Start a standard scan.
    */
   public void startScan() {
      // scanCount is only logged. A single stopScan() stops scanning whatever the count.
      scanCount++;
      LoggingHelper.i(TAG, "start scan : %d", scanCount);
      startPeriodicScan(SCAN_MINIMUM_PERIOD_MILLIS, DEFAULT_SLEEP_MILLIS);
   }

   /**
    * Stop the infinite periodic scan.
    */
   public void stopScan() {
      scanCount--;
      LoggingHelper.i(TAG, "stop scan : %d", scanCount);
      Message m = createMsg(STOP, scanLengthMillis, sleepLengthMillis);
      mHandler.sendMessage(m);
   }

   /*******************************************************************
    * State Machine region
    */

   private StateMachine<State, Trigger> state;
   /**
    * Entry actions remove the delayed messages of an earlier cycle, SLEEP and sleepAction's START,
    * so they cannot move the new state. A caller's STOP or START stays queued and runs after it;
    * only sleepAction drops a waiting START, as it queues its own.
    */
   Action startAction = new Action() {
      @Override public void doIt() {
         mHandler.removeMessages(START, sleepAction);
         mHandler.removeMessages(SLEEP);
         startScanning();
      }
   };
   Action stopAction = new Action() {
      @Override public void doIt() {
         mHandler.removeMessages(START, sleepAction);
         mHandler.removeMessages(SLEEP);
         stopScanning();
      }
   };
   /**
    * The delayed START ends the sleep and drives Sleeping back to Scanning.
    */
   Action sleepAction = new Action() {
      @Override public void doIt() {
         mHandler.removeMessages(START);
         stopScanning();
         Message msg = createMsg(START, scanLengthMillis, sleepLengthMillis);
         msg.obj = sleepAction;
         mHandler.sendMessageDelayed(msg, sleepLengthMillis);
      }
   };

   /**
    * Stops scanning and queues a delayed START through sleepAction, then fires StartScan at once.
    * startAction removes that START, so the scan then runs until the next command.
    */
   Action restartAction = new Action() {
      @Override public void doIt() {
         sleepAction.doIt();
         state.fire(Trigger.StartScan);
      }
   };

   /**
    *
    * @param bluetoothAdapter adapter used for LE scanning
    * @param robotScanResult receiver of the scan results
   */
   public BTScanner(BluetoothAdapter bluetoothAdapter,
         RobotManagerImpl.RobotScanResult robotScanResult) {
      super("BTScanner Thread");

      this.btAdapter = bluetoothAdapter;
      this.mRobotScanResult = robotScanResult;

      StateMachineConfig<State, Trigger> stateMachineConfig = new StateMachineConfig<>();
      // Stopped is the initial state. Stop and Sleep are dropped there, so repeated stops do
      // nothing.
      stateMachineConfig
            .configure(State.Stopped)
            .onEntry(stopAction) //BTScanner starts in Stopped.
            .permit(Trigger.StartScan, State.Scanning)
            .ignore(Trigger.Stop) //discard
            .ignore(Trigger.Sleep);
      stateMachineConfig.configure(State.Scanning)
            .onEntry(startAction)
            .permit(Trigger.Sleep, State.Sleeping)
            .permit(Trigger.Stop, State.Stopped)
            .permit(Trigger.StartScan, State.Restarting);
      stateMachineConfig.configure(State.Sleeping)
            .onEntry(sleepAction)
            .permit(Trigger.StartScan, State.Scanning)
            .permit(Trigger.Stop, State.Stopped)
            .ignore(Trigger.Sleep); // don't loop;
      stateMachineConfig.configure(State.Restarting)
            .onEntry(restartAction)
            .permit(Trigger.StartScan, State.Scanning)
            .permit(Trigger.Stop, State.Stopped)
            .ignore(Trigger.Sleep); // don't loop;

      // Built before the handler exists, so every message finds the state machine in place.
      state = new StateMachine<>(State.Stopped, stateMachineConfig);

      // start the HandlerThread so its looper is available.
      start();

      mHandler = new Handler(getLooper()) {

         @Override
         public void handleMessage(Message msg) {
            // Every message overwrites both lengths. STOP and SLEEP messages carry the current
            // values, so those are kept.
            scanLengthMillis = msg.arg1;
            sleepLengthMillis = msg.arg2;
            switch (msg.what) {
               case STOP:
                  state.fire(Trigger.Stop);
                  break;
               case START:
                  state.fire(Trigger.StartScan);
                  break;
               case SLEEP:
                  state.fire(Trigger.Sleep);
                  break;
            }
         }
      };

      // Only the callback for the running platform level is created. startScanning and
      // stopScanning branch on the same check.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         mLollipopScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
               LeScanCallbackThread.ScanResult res = new LeScanCallbackThread.ScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
               mRobotScanResult.OnRobotScanResult(res);
            }

            @Override
            public void onBatchScanResults(List <ScanResult > results) {
               super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
               super.onScanFailed(errorCode);
            }
         };
      }
      else {
         mPreLollipopScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

               LeScanCallbackThread.ScanResult result = new LeScanCallbackThread.ScanResult(device, rssi, scanRecord);
               mRobotScanResult.OnRobotScanResult(result);
            }
         };
      }
   }

   /**
    * Restarting reports false here.
    */
   public boolean isScanningEnabled() {
      switch(state.getState()){
         case Scanning:
         case Sleeping:
            return true;
      }
      return false;
   }

   /**
    * Create a Handler message.
    * @param command One of {@link BTScanner#START}, {@link BTScanner#STOP} or {@link BTScanner#SLEEP}.
    * @param scanLength Desired length of next scan cycle.
    * @param sleepLength Desired length to sleep.
    * @return the new message
    */
   private Message createMsg(int command, int scanLength, int sleepLength) {
      Message m = new Message();
      m.what = command; //int to tell what state we want to go.
      m.arg1 = scanLength;
      m.arg2 = sleepLength;
      return m;
   }

   /**
    * Wrapper for the start scan version of the BLE scanning.  Handles either lollipop above or lollipop
    * below.
    */
   private void startScanning() {


      // This path schedules no SLEEP, so scanning continues until a Stop or a restart. It is
      // skipped when the adapter is null or disabled.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         ScanSettings settings = new ScanSettings.
               Builder().
               setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
         if(btAdapter != null && btAdapter.isEnabled()){
            btAdapter.getBluetoothLeScanner().startScan(null, settings, mLollipopScanCallback);
         }
      }
      else {
         btAdapter.startLeScan(mPreLollipopScanCallback);
         Message m1 = createMsg(SLEEP, scanLengthMillis, sleepLengthMillis);
         // SLEEP after the scan length moves Scanning to Sleeping, and sleepAction then schedules
         // the next START.
         mHandler.sendMessageDelayed(m1, scanLengthMillis);
      }

   }

   /**
    * Wrapper for the stop scan versions.
    */
   private void stopScanning() {

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         if(btAdapter != null && btAdapter.isEnabled()) {
            btAdapter.getBluetoothLeScanner().stopScan(mLollipopScanCallback);
         }
      }
      else {
         btAdapter.stopLeScan(mPreLollipopScanCallback);
      }
   }
   /*******************************************************************/


}
