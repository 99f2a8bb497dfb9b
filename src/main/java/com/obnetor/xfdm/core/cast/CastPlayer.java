/*
 * Cast playback control that mixes blocking calls with Kotlin suspend functions, which appear here
 * with a trailing Continuation and an Object return. sendCommand resumes with a String, and
 * getState returns an l1_2 value for reading the player's state.
 */
package com.obnetor.xfdm.core.cast;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.l1_2;

/**
 * Contract for a cast player.
 */
public interface CastPlayer {
   void start();

   Object reconnect(Continuation<? super Unit> $completion);

   l1_2 getState();

    Object sendCommand(CastPlayRequest request, Continuation<? super String> $completion);

   /**
    * Blocks the calling thread and throws InterruptedException if that thread is interrupted.
    */
   void sleep(long millis) throws InterruptedException;

   Object seekTo(long positionMs, Continuation<? super Unit> $completion);

   Object pause(Continuation<? super Unit> $completion);

   Object play(Continuation<? super Unit> $completion);

   void cancel();

   void  release();
}
