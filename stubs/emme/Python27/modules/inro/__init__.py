# Stand-in for the package inro of the transport modeller's host Python 2.7.
