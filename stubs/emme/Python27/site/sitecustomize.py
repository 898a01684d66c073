# Part of the stand-in for the transport modeller's host Python 2.7 (run by Jython): Jython refuses
# handlers for the signals the JVM uses (SIGFPE, SIGILL, SIGSEGV); that refusal returns SIG_DFL instead.
import signal

_signal = signal.signal

def _signal_or_default(signum, handler):
    try:
        return _signal(signum, handler)
    except ValueError, error:
        if 'already used by VM or OS' not in str(error):
            raise
        return signal.SIG_DFL

signal.signal = _signal_or_default
