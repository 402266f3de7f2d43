package com.fenrorel.staff;

import org.junit.jupiter.api.Test;

import java.util.List;

class LifecycleTest extends ServerTestSupport {
    @Test
    void startsAnswersStatusAndStops() {
        start();
        List<String> started = host.output();
        has(started, "[INFO] [DratariaStaff] Loaded 0 punishment record(s)");
        has(started, "[INFO] [DratariaStaff] DratariaStaff Free 1.0.0 enabled.");
        inOrder(run("staff status"), "DratariaStaff Free 1.0.0 is enabled.",
                "Punishments: 0 | Notes: 0 | Reports: 0 | Recovery: 0", "Storage backup retention: 5");
        host.stop();
        has(host.output(), "[INFO] [DratariaStaff] DratariaStaff disabled.");
    }
}
