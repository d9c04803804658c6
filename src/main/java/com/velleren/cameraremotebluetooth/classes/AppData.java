/*
 * Holds ReadyData, readiness flags whose LastGoodTime starts at creation; as a non-static inner
 * class it needs an AppData instance.
 */
package com.velleren.cameraremotebluetooth.classes;

public class AppData {

    public class ReadyData
    {
        public boolean Ready = false;
        public boolean Ok = false;
        public boolean Good = false;
        public long LastGoodTime = 0l;

        public ReadyData()
        {
            Ready = false;
            Ok = false;
            Good = false;
            LastGoodTime = System.currentTimeMillis();
        }
    }

}
