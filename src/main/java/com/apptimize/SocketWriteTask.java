/*
 * A task that writes one byte frame to the owner's socket and flushes it, all while holding the
 * owner's lock. If the socket is null, the frame is dropped silently. I/O and runtime failures are
 * handed to the owner's options callback instead of being thrown.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class SocketWriteTask extends BaseTask {
    final SocketConnection owner;
    final byte[] frame;

    SocketWriteTask(SocketConnection aOwner, byte[] aFrame) {
        owner = aOwner;
        frame = aFrame;
    }

    @Override
    public void run() {
        try {
            // Holding the lock across write and flush keeps frames from other tasks that use the
            // same lock from interleaving inside this one.
            synchronized (owner.lock) {
                if (owner.socket == null) {
                    return;
                }

                OutputStream output = owner.socket.getOutputStream();
                output.write(frame);
                output.flush();
            }

        } catch (IOException ex) {
            owner.options.onFailure(ex);
        } catch (RuntimeException ex) {
            owner.options.onFailure(ex);
        }
    }
}
