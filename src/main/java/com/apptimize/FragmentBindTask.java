/*
 * Binds a fragment into a tree node. When run, it builds an indexed segment with
 * Reflection.createIndexedSegment from a lookup string, the fragment's runtime class, null and the
 * fragment's position. It then passes that segment, with the device info of the adapter's owner,
 * to the root node's bindFragment. The lookup string is built once by the static initializer.
 */
package com.apptimize;

class FragmentBindTask extends BaseTask {
    /**
     * First argument to createIndexedSegment, assigned once when the class loads.
     */
    private static final String _aptzStrings1;

    // decodes the lookup string
    static {
        // Same per-character XOR as the other tasks, with keys cycling on position modulo 5. For
        // example, position 3 gives key 73 and position 8 also gives key 73. Phase 1 checks the
        // end before each transform. Only a one-character source begins directly in phase 0.
        char[] source = "".toCharArray();
        int length = source.length;
        int position = 0;
        int limit = length;
        char[] chars = source;
        int phase;
        if (length == 1) {
            phase = 0;
        } else {
            phase = 1;
        }
        while (true) {
            if (phase == 0) {
                char[] buffer = chars;
                int index = position;
                while (true) {
                    char c = buffer[index];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 123;
                            break;
                        case 2:
                            key = 68;
                            break;
                        case 3:
                            key = 73;
                            break;
                        default:
                            key = 119;
                            break;
                    }
                    buffer[index] = (char) (c ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    buffer = chars;
                    index = limit;
                }
                phase = 1;
                continue;
            }
            if (limit <= position) {
                String value = new String(chars).intern();
                _aptzStrings1 = value;
                break;
            }
            phase = 0;
        }
    }

    final int pos;
    final TreeNode rootNode;
    final Object fragment;
    final FragmentAdapter adapter;

    FragmentBindTask(FragmentAdapter fragmentAdapter, Object fragment, int pos, TreeNode rootNode) {
        this.adapter = fragmentAdapter;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rootNode;
    }

    @Override
    public void run() {
        // getClass gives the runtime class, so a fragment subclass yields a segment for that
        // subclass. The int position is boxed to match the parameter.
        this.rootNode.bindFragment(Reflection.createIndexedSegment(_aptzStrings1, this.fragment.getClass(), null, Integer.valueOf(this.pos)), this.adapter.owner.deviceInfo);
    }
}
