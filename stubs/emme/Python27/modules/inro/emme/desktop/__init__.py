# Stand-in for the package inro.emme.desktop of the transport modeller's host Python 2.7.
