#!/usr/bin/env python3
# Stand-in for a running IDA: holds the lock that a running IDA holds (IDAFileLock: an fcntl lock
# on ${LOCALAPPDATA}/IDA/ida.lock) in the run folder of the next `bash stubs/run-setup.sh update`
# (IDA_RUN, default /tmp/ida-run), until Enter is pressed. Start it first, then the setup from a
# second shell:  IDA_RUN=/tmp/ida-run python3 stubs/hold-ida-lock.py
import fcntl
import os
import time

run = os.environ.get("IDA_RUN", "/tmp/ida-run")
started = time.time()
# run-setup.sh wipes the run folder and lays it anew; the release's file list, copied after the
# Windows folders are made, shows that the new run is laid out.
marker = os.path.join(run, "release/deploy/idaResources.txt")
print("Waiting for run-setup.sh to lay out " + run + " ...", flush=True)
while True:
    try:
        if os.stat(marker).st_ctime >= started:
            break
    except FileNotFoundError:
        pass
    time.sleep(0.05)
lock_dir = os.path.join(run, "Users/user/AppData/Local/IDA")
os.makedirs(lock_dir, exist_ok=True)
with open(os.path.join(lock_dir, "ida.lock"), "w") as f:
    fcntl.lockf(f, fcntl.LOCK_EX)
    input("IDA lock held in " + lock_dir + "; press Enter to let it go (as if IDA ended) ")
