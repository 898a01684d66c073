# Stand-in for inro.emme.matrix of the transport modeller's host Python 2.7: converts matrix data
# (a list of rows, each a list of values) to and from a CSV file.
import csv


def to_csv(data, path):
    with open(path, 'wb') as f:
        csv.writer(f, lineterminator='\n').writerows(data)


def from_csv(path):
    with open(path, 'rb') as f:
        return [row for row in csv.reader(f) if row]
