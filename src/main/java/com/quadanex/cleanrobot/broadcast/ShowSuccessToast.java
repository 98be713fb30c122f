package com.quadanex.cleanrobot.broadcast;

import com.quadanex.cleanrobot.utils.RobotToast;

import io.reactivex.functions.Consumer;

/**
 * Runs on the main thread after WriteLogSubscriber emits and shows a toast with the path given at
 * construction. The toast text comes from that stored name, not from the emitted value.
 */
class ShowSuccessToast implements Consumer<String> {
    final LogCatchBroadcast owner;
    final String name;

    ShowSuccessToast(final LogCatchBroadcast owner, String name) {
        this.owner = owner;
        this.name = name;
    }


    @Override
    public void accept(String s) throws Exception {
        RobotToast.getInstance().show("Catch log success! \n path : " + name);
    }
}
