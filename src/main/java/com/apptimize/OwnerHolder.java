package com.apptimize;

/** Holds an owner whose target is dropped and which is released by ResetOwnerTask. */
class OwnerHolder {
    final Owner owner = new Owner();

    static class Owner {
        Object target;
        private boolean released;

        synchronized void release() {
            released = true;
            notifyAll();
        }

    }
}
