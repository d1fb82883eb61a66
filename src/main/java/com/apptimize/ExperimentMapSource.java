package com.apptimize;

import java.util.List;
import java.util.Map;

/** Supplies the experiment maps handed to each evaluation (EvalScope). */
public interface ExperimentMapSource {
    List<Map<String, Object>> getMaps();
}
