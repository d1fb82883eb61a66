package com.apptimize;

import java.io.Serializable;

/**
 * Kind of record a request builder makes; written as the record's type.
 */
interface Client extends Serializable {
}
