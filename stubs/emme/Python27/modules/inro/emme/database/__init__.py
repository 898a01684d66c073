# Stand-in for the package inro.emme.database of the transport modeller's host Python 2.7.
