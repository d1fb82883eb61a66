/*
 * Raw TreeSet with no added members, so elements keep their natural ordering.
 */
package com.apptimize;

import java.util.TreeSet;

class SortedIdSet extends TreeSet {}
