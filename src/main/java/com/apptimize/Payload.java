package com.apptimize;

import java.util.List;

/**
 * Data of a PayloadJson: groups, status and details.
 */
class Payload {
    List<ConfigGroup> groups;
    Object status;
    Object details;
}
