# Stand-in for inro.emme.desktop.app of the transport modeller's host Python 2.7:
# an empty desktop that records who started it and can be closed.


class App(object):
    def __init__(self, user_initials, visible):
        self.user_initials, self.visible, self.closed = user_initials, visible, False

    def close(self):
        self.closed = True


def _start_empty(user_initials=None, visible=True):
    return App(user_initials, visible)
