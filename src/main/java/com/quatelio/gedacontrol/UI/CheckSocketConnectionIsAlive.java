package com.quatelio.gedacontrol.UI;

import com.quatelio.gedacontrol.Controlling.MainController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the keep alive time stamp of the socket connection has timed out.
 *
 */
class CheckSocketConnectionIsAlive  implements  Runnable  {

    private static final Logger logger = LoggerFactory.getLogger(CheckSocketConnectionIsAlive.class);

    public CheckSocketConnectionIsAlive() {
    }

    /**
     * A time stamp of 0 means none has been stored yet or the connection was lost, so the current
     * time becomes the baseline. The connection is closed once more than 2800 ms have passed, e.g.
     * stamp 10000 and now 12801 gives 2801. This limit is a literal, separate from
     * Properties.activityKeepAliveTimeout.
     */
    @Override
    public void run() {
        long lastKeepAliveFromSocket = MainController.getInstance().getCurrentKeepAliveTimeStampForActivity();
        long currentTimeStamp = System.currentTimeMillis();

        if (lastKeepAliveFromSocket != 0) {

            if (currentTimeStamp - lastKeepAliveFromSocket > 2800L) {
                MainController.getInstance().disconnectElevatorSocketConnection(); //Socket check : Set Socket to disconnected in order to force a reconnect
                logger.debug("!!!!!!!!!!!! ElevatorControlActivity set to disconnected by activity keep alive time out !!!!!!!!!!!! ");
                logger.debug("currentTimeStamp: " + currentTimeStamp);
                logger.debug("lastKeepAliveFromSocket: " + lastKeepAliveFromSocket);
            }
            else{
                //update last Keep Alive Time Stamp from MainController
                MainController.getInstance().setCurrentKeepAliveTimeStampForActivity(lastKeepAliveFromSocket);
            }
        }
        else  {
            //update last Keep Alive Time Stamp from MainController
            MainController.getInstance().setCurrentKeepAliveTimeStampForActivity(currentTimeStamp);
        }

    }
}
