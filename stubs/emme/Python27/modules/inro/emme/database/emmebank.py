# Stand-in for inro.emme.database.emmebank of the transport modeller's host Python 2.7.
# A bank is a folder with a file "emmebank" that names its matrices (separated by white space);
# a matrix's values are kept in the bank as <name>.csv, and per scenario as <name>_<scenario>.csv.
import os
from inro.emme import matrix as _matrix


class Matrix(object):
    def __init__(self, bank, name):
        self.bank, self.name = bank, name

    def _path(self, scenario):
        return os.path.join(self.bank, self.name + ('_%d' % scenario if scenario else '') + '.csv')

    def get_data(self, scenario=None):
        path = self._path(scenario)
        return _matrix.from_csv(path) if os.path.exists(path) else []

    def set_data(self, data, scenario=None):
        _matrix.to_csv(data, self._path(scenario))


class Emmebank(object):
    def __init__(self, path):
        if not os.path.isfile(os.path.join(path, 'emmebank')):
            raise IOError('no emmebank at %s' % path)
        self.path = path

    def matrix(self, name):
        with open(os.path.join(self.path, 'emmebank')) as f:
            return Matrix(self.path, name) if name in f.read().split() else None
