/*
 * Installs a SecurityManager for the length of one Runnable. Its checkExit throws an ExitTrap
 * holding the status, so System.exit returns control to run instead of ending the JVM. Every other
 * permission check passes, and the previous manager is restored in finally.
 */
package com.brimemex.lingxiao.launch;

import java.security.Permission;

/** Runs code that may end the process: System.exit is stopped and its status given back (-1: no exit). */
public class ExitTrap extends SecurityException {
    private final int status;

    private ExitTrap(int status) {
        this.status = status;
    }

    @SuppressWarnings("removal")
    public static int run(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrap(status);
            }
        });
        try {
            code.run();
            return -1;
        } catch (ExitTrap e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
