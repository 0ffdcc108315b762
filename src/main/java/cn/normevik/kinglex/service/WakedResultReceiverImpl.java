/*
 * Receives JPush wake-up reports and passes each wake type unchanged to the base
 * WakedResultReceiver.
 */
package cn.normevik.kinglex.service;

import cn.jpush.android.service.WakedResultReceiver;

/**
 * JPush提供WakedResultReceiver用于JPush被唤醒事件的上报：JPush被其他应用内置的JPush服务所唤醒
 *
 */
public class WakedResultReceiverImpl extends WakedResultReceiver {

    @Override
    public void onWake(int wakeType) {
        super.onWake(wakeType);
    }
}
