/*
 * Bridges Java callers to a child Python process that keeps a desktop app and an emmebank open and
 * moves matrices between the bank and CSV text. The constructor writes the embedded script to a
 * temporary file, runs it with the user initials and emmebank path as arguments, and reads the
 * server's port from the child's first stderr line. Each transfer passes a temporary CSV path to
 * the server in one JSON line over a fresh localhost socket and reads back one status line. The
 * port and process are set only in the constructor and are used by every later call.
 */
package com.cynerel.modeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class Session {

    /**
     * Listening port of the child's server, parsed from its first stderr line; it stays 0 unless
     * the constructor succeeds.
     */
    private int port = 0;
    /**
     * Child process started by the constructor; close destroys it.
     */
    private Process python = null;
    /**
     * Script run by the child. It binds localhost port 0 so the system picks a free port, prints
     * that port to stderr, then serves one JSON request per connection by calling the server
     * method named in "func" with "kwargs". It writes back "True" on success or the repr of the
     * raised error. "int(scenario) or None" turns scenario 0 into None, and the listed signals
     * close the app before exiting.
     */
    private String code = "from __future__ import absolute_import as __\n" +
        "from __future__ import print_function as __\n" +
        "import functools as _functools\n" +
        "import json as _json\n" +
        "import SocketServer as _server\n" +
        "import signal as _signal\n" +
        "import socket as _socket\n" +
        "import sys as _sys\n" +
        "import inro.emme.database.emmebank as _emmebank\n" +
        "import inro.emme.desktop.app as _app\n" +
        "import inro.emme.matrix as _matrix\n" +
        "def _print(*args):\n" +
        "    print(*args, file=_sys.stderr)\n" +
        "    _sys.stderr.flush()\n" +
        "def _register_signal_handler(handler):\n" +
        "     for s in [\"SIGABRT\", \"SIGFPE\", \"SIGILL\", \"SIGINT\", \"SIGSEGV\", \"SIGTERM\"]:\n" +
        "         _signal.signal(getattr(_signal, s), handler)\n" +
        "def _server_proc(f):\n" +
        "    @_functools.wraps(f)\n" +
        "    def __raise(*args, **kwargs):\n" +
        "        try:\n" +
        "            f(*args, **kwargs)\n" +
        "            return \"True\"\n" +
        "        except Exception, error:\n" +
        "            return repr(error)\n" +
        "    return __raise\n" +
        "class _Handler(_server.StreamRequestHandler):\n" +
        "    def handle(self):\n" +
        "        try:\n" +
        "            call = _json.loads(self.rfile.readline())\n" +
        "            self.wfile.write(getattr(self.server,\n" +
        "                                     call[\"func\"])(**call[\"kwargs\"]) + \"\\n\")\n" +
        "            self.wfile.flush()\n" +
        "        except Exception, error:\n" +
        "            self.wfile.write(repr(error))\n" +
        "            self.wfile.flush()\n" +
        "class _Server(_server.TCPServer):\n" +
        "    def __init__(self, initials, emmebank):\n" +
        "        _server.TCPServer.__init__(self, (\"localhost\", 0), _Handler)\n" +
        "        self.__app = _app._start_empty(user_initials=initials,\n" +
        "                                       visible=False)\n" +
        "        self.__emmebank = _emmebank.Emmebank(emmebank)\n" +
        "    def close(self):\n" +
        "        self.__app.close()\n" +
        "        self.server_close()\n" +
        "    @_server_proc\n" +
        "    def to_csv(self, matrix, scenario, path):\n" +
        "        _matrix.to_csv(\n" +
        "            self.__emmebank.matrix(matrix).get_data(int(scenario) or None),\n" +
        "            path)\n" +
        "    @_server_proc\n" +
        "    def from_csv(self, matrix, scenario, path):\n" +
        "        self.__emmebank.matrix(matrix).set_data(_matrix.from_csv(path),\n" +
        "                                                int(scenario) or None)\n" +
        "def _start_server():\n" +
        "    s = _Server(_sys.argv[1], _sys.argv[2])\n" +
        "    _register_signal_handler(lambda _, __: s.close() or exit())\n" +
        "    _print(s.server_address[1])\n" +
        "    try:\n" +
        "        s.serve_forever()\n" +
        "    finally:\n" +
        "        s.close()\n" +
        "def _main():\n" +
        "    try:\n" +
        "        _start_server()\n" +
        "    except Exception, error:\n" +
        "        _print(repr(error))\n" +
        "        raise\n" +
        "if __name__ == \"__main__\":\n" +
        "    _main()\n" +
        "";

    /**
     * Starts a child Python process that serves a Desktop instance and
     * performs matrix transfers to and from the given Emmebank.
     */
    public Session(String userInitials, String emmebank) throws IOException {
        // The script must be on disk because the child is started with its path; the finally block
        // deletes it once the port line has been read or the start has failed.
        final File serverModule = File.createTempFile("tmp", ".tmp");
        FileWriter moduleWriter = null;
        BufferedReader stderr = null;
        String line = null;
        try {
            moduleWriter = new FileWriter(serverModule);
            moduleWriter.write(code);
            moduleWriter.flush();
            python = Runtime.getRuntime().exec(
                    String.format("%s \"%s\" \"%s\" \"%s\"",
                    System.getenv("EMMEPATH") + "/Python27/python.exe",
                    serverModule.getCanonicalPath().replace("\\", "/"),
                    userInitials,
                    emmebank));
            // The server prints its port as the first line on stderr
            stderr = new BufferedReader(new InputStreamReader(python.getErrorStream()));
            // readLine blocks until the child writes a line or closes stderr. If the child exits
            // silently, line is null and parseInt(null) also throws NumberFormatException, so that
            // case reaches the catch as well.
            line = stderr.readLine();
            port = Integer.parseInt(line);
        } catch (NumberFormatException error) {
            // Parsing generally succeeds if and only if the child is running
            StringBuilder exception = new StringBuilder();
            // Lines are gathered only while more output is already buffered, so this never waits
            // on the child. The lines are joined without separators, and a null first line gives
            // an empty message.
            while (line != null) {
                exception.append(line);
                if (!stderr.ready())
                    break;
                line = stderr.readLine();
            }
            // The child is destroyed before the error is thrown so that a failed start does not
            // leave the process running.
            python.destroy();
            throw new RuntimeException(exception.toString());
        } finally {
            if (stderr != null)
                stderr.close();
            if (moduleWriter != null)
                moduleWriter.close();
            serverModule.delete();
        }
    }

    /*
     * Escapes a value for use inside a JSON string literal.
     */
    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\')
                escaped.append('\\').append(c);
            else if (c < 0x20)
                escaped.append(String.format("\\u%04x", (int) c));
            else
                escaped.append(c);
        }
        return escaped.toString();
    }

    /*
     * Make a call onto the server.  Expects a line of JSON containing "func"
     * and "kwargs" fields.  Returns true for "True", false for "False", or
     * throws a RuntimeException with the contents of the response otherwise.
     */
    private boolean callServer(String command) throws IOException {
        // A new connection is opened per call because the server handles exactly one request per
        // connection.
        Socket server = new Socket("localhost", port);
        BufferedReader serverOutput = new BufferedReader(
                new InputStreamReader(server.getInputStream()));
        try {
            OutputStream serverInput = server.getOutputStream();
            // The command must end in "\n" because the handler reads a single line; getBytes uses
            // the platform default charset.
            serverInput.write(command.getBytes());
            serverInput.flush();
            String result = serverOutput.readLine();
            // Lowercasing lets the server's "True" match "true". Any other reply, such as an error
            // repr, becomes the exception message unchanged.
            String normalizedResult = result.toLowerCase();
            if (normalizedResult.equals("true") || normalizedResult.equals("false"))
                return Boolean.valueOf(normalizedResult);
            else
                throw new RuntimeException(result);
        } finally {
            serverOutput.close();
            server.close();
        }
    }

    /**
     * Exports a matrix from an Emmebank as a CSV string.
     */
    public String matrixToCSV(String matrix, int scenario) throws IOException {
        // The server writes the exported CSV to this file's path; the finally block reads the file
        // and then deletes it, whether or not the call succeeded.
        final File csvFile = File.createTempFile("csv", ".csv");
        BufferedReader csvReader = null;
        try {
            // The scenario is sent as a bare JSON number via %d, and the server treats 0 as
            // scenario-independent. The extra spaces inside the format are JSON whitespace that
            // the parser ignores.
            if (!callServer(String.format("{\"func\": \"to_csv\", \"kwargs\": {\"matrix\": \"%s\", "
                    + "             \"scenario\": %d, "
                    + "             \"path\": \"%s\"}}\n",
                    escapeJson(matrix),
                    scenario,
                    escapeJson(csvFile.getCanonicalPath().replace("\\", "/")))))
                throw new RuntimeException("CSV export failed.");
            // The file is read with the platform default charset. Each line is re-terminated with
            // "\n", so CRLF files come back with LF endings and a final newline.
            csvReader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));
            StringBuilder csv = new StringBuilder();
            String line;
            while ((line = csvReader.readLine()) != null)
               csv.append(line + "\n");
            return csv.toString();
        } finally {
            if (csvReader != null)
                csvReader.close();
            csvFile.delete();
        }
    }

    /**
     * Exports a (scenario-independent) matrix from an Emmebank as a CSV string.
     */
    public String matrixToCSV(String matrix) throws IOException {
        // Scenario 0 becomes None in the server, selecting the matrix's scenario-independent data.
        return matrixToCSV(matrix, 0);
    }

    /**
     * Imports a CSV string as a matrix into an Emmebank.
     */
    public void matrixFromCSV(String matrix, int scenario, String csv) throws IOException {
        final File csvFile = File.createTempFile("csv", ".csv");
        FileWriter csvWriter = null;
        try {
            // The CSV is written and flushed before the call because the server reads the file by
            // path.
            csvWriter = new FileWriter(csvFile);
            csvWriter.write(csv);
            csvWriter.flush();
            if (!callServer(String.format("{\"func\": \"from_csv\", \"kwargs\": {\"matrix\": \"%s\", "
                    + "             \"scenario\": %d, "
                    + "             \"path\": \"%s\"}}\n",
                    escapeJson(matrix),
                    scenario,
                    escapeJson(csvFile.getCanonicalPath().replace("\\", "/")))))
                throw new RuntimeException("CSV import failed.");
        } finally {
            if (csvWriter != null)
                csvWriter.close();
            csvFile.delete();
        }
    }

    /**
     * Imports a CSV string as a (scenario-independent) matrix into an Emmebank.
     */
    public void matrixFromCSV(String matrix, String csv) throws IOException {
        // Delegates with scenario 0, which the server maps to None.
        matrixFromCSV(matrix, 0, csv);
    }

    /**
     * Shuts down the child Python process that serves the Desktop instance.
     * The component can no longer be used after this method is called.
     */
    public void close() throws IOException {
        // Nothing resets port or python here, so later transfers still target the old port.
        python.destroy();
    }
}
