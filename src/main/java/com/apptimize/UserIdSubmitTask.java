/*
 * Submits a user id in one of two ways: when the owner's settings are active it starts the
 * StoreWriter and hands the id to setSessionId, and otherwise it sends the id through the owner's
 * sender under lookupKey.
 */
package com.apptimize;

class UserIdSubmitTask extends BaseTask {
    final StoreWriter writer;
    final String userId;
    private static final String lookupKey;

    UserIdSubmitTask(StoreWriter writer, String user) {
        super();
        this.writer = writer;
        this.userId = user;
    }

    @Override
    public void run() {
        if (writer.owner.settings.getStatus().isActive()) {
            // start comes before setSessionId, the same order the other StoreWriter tasks use.
            StoreWriter.start(writer);
            StoreWriter.setSessionId(writer, userId);
            // With Debug.mode 0 an active setting ends here, while a non-zero mode also runs the
            // sender call below.
            if (Debug.mode == 0) {
                return;
            }
        }
        writer.owner.sender.invoke(lookupKey, userId);
    }

    // The key is stored XOR-obfuscated and decoded once when the class loads.
    static {
        // Each char is XORed with a key picked by its index modulo five, and the interned result
        // becomes lookupKey.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        lookupKey = new String(chars).intern();
    }
}
