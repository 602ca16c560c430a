#!/usr/bin/env python3
# Servidor sustituto del servidor de encuestas, que no se puede tener (solo para pruebas y ensayos).
# Uso: python3 stubs/servidor.py PUERTO [ARCHIVO_DB]
# Al iniciar crea una base SQLite nueva (en un directorio temporal o en ARCHIVO_DB) con
# src/main/assets/esquema.sql y stubs/semilla.sql, y responde las URLs de la app en forma de proxy
# ("GET http://host/... HTTP/1.1") o de ruta simple; despacha por la ruta e ignora el host.
# El vinculo usuario-dispositivo es seg_usuario.serie. El apk que sirve es un marcador de pocos bytes,
# y los PDF de cartografia son cadenas generadas con forma de PDF.
import email.parser, email.policy, hashlib, io, os, re, shutil, signal, sqlite3, sys, tempfile, threading, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TMP = tempfile.mkdtemp(prefix='servidor_')
DB = sys.argv[2] if len(sys.argv) > 2 else os.path.join(TMP, 'servidor.db')
BLOQUEO = threading.Lock()

BOLETA = {'enc_seccion': 'id_proyecto = :p', 'enc_pregunta': 'id_proyecto = :p', 'enc_redaccion': 'id_proyecto = :p',
          'enc_respuesta': 'id_pregunta IN (SELECT id_pregunta FROM s.enc_pregunta WHERE id_proyecto = :p)',
          'enc_flujo': 'id_pregunta IN (SELECT id_pregunta FROM s.enc_pregunta WHERE id_proyecto = :p)',
          'enc_regla': 'id_pregunta IN (SELECT id_pregunta FROM s.enc_pregunta WHERE id_proyecto = :p)'}
UPMS = 'id_upm IN (SELECT id_upm FROM s.ope_asignacion WHERE id_usuario = :u)'
OBS = {'enc_observacion': 'id_asignacion IN (SELECT id_asignacion FROM s.ope_asignacion WHERE id_usuario = :u)'}
ASIGNACION = dict(OBS, ope_upm=UPMS, ope_upm_hijo=UPMS, enc_informante_anterior=UPMS,
                  ope_asignacion='id_usuario = :u',
                  enc_encuesta_anterior='id_asignacion * 10000 + correlativo IN (SELECT id_asignacion * 10000 + correlativo '
                                        'FROM s.enc_informante_anterior WHERE ' + UPMS + ')')
BOLETAS = ('(id_asignacion IN (SELECT id_asignacion FROM s.ope_asignacion WHERE id_usuario = :u) OR id_usuario = :u)')
RESTAURAR = {'enc_informante': BOLETAS,
             'enc_encuesta': 'id_asignacion * 10000 + correlativo IN (SELECT id_asignacion * 10000 + correlativo '
                             'FROM s.enc_informante WHERE ' + BOLETAS + ')'}
TODO = dict(BOLETA, **ASIGNACION, seg_proyecto='id_proyecto = :p', seg_usuario='id_proyecto = :p', seg_rolpermiso='1')
DESCARGAS = {'c_export': TODO, 'c_export/boleta': BOLETA, 'c_export/asignacion': ASIGNACION,
             'c_export/restaurar': RESTAURAR, 'c_export/observacion': OBS}


def crear_base():
    if os.path.exists(DB):
        os.remove(DB)
    con = sqlite3.connect(DB)
    with open(os.path.join(RAIZ, 'src/main/assets/esquema.sql'), encoding='utf-8') as f:
        con.executescript(f.read())
    with open(os.path.join(RAIZ, 'stubs/semilla.sql'), encoding='utf-8') as f:
        semilla = f.read()
    # Tablas de catalogo (codigo, descripcion) que la semilla llena y el esquema no trae
    for t in set(re.findall(r'INSERT INTO (cat_\w+)', semilla)):
        con.execute('CREATE TABLE %s (codigo TEXT, descripcion TEXT)' % t)
    con.executescript(semilla)
    con.execute('CREATE TABLE posicion (id_asignacion INTEGER, correlativo INTEGER, latitud TEXT, longitud TEXT, '
                'usr TEXT, feccre INTEGER DEFAULT (strftime(\'%s\',\'now\')))')
    con.commit()
    con.close()


def conectar():
    con = sqlite3.connect(DB, timeout=30)
    con.row_factory = sqlite3.Row
    return con


def existe(con, idas, corr):
    try:
        a = (int(idas), int(corr))
    except ValueError:
        return False
    return any(con.execute('SELECT 1 FROM %s WHERE id_asignacion = ? AND correlativo = ?' % t, a).fetchone()
               for t in ('enc_informante', 'enc_informante_anterior'))


def autenticar(con, q):
    u = con.execute('SELECT * FROM seg_usuario WHERE login = ?', (q.get('login', ''),)).fetchone()
    if u is None:
        return 'Usuario no registrado'
    clave = q.get('password', '')
    if u['password'].lower() not in (clave.lower(), hashlib.sha256(clave.encode()).hexdigest()):
        return 'Contraseña incorrecta'
    serie = q.get('serie', '')
    if u['serie'] not in (None, serie):
        return 'El usuario ya está registrado en otro dispositivo'
    # Un dispositivo sirve a un solo usuario: el anterior queda desvinculado
    con.execute('UPDATE seg_usuario SET serie = NULL WHERE serie = ?', (serie,))
    con.execute('UPDATE seg_usuario SET serie = ? WHERE id_usuario = ?', (serie, u['id_usuario']))
    return 'Ok'


def descargar(con, tablas, serie):
    u = con.execute('SELECT * FROM seg_usuario WHERE serie = ?', (serie,)).fetchone()
    if u is None:
        return None
    tablas = dict(tablas)
    if 'enc_pregunta' in tablas:
        for (c,) in con.execute('SELECT DISTINCT catalogo FROM enc_pregunta WHERE catalogo IS NOT NULL'):
            tablas[c] = '1'
    ruta = tempfile.mktemp(suffix='.db', dir=TMP)
    out = sqlite3.connect(ruta)
    out.execute('ATTACH DATABASE ? AS s', (DB,))
    for t, donde in tablas.items():
        out.execute(con.execute('SELECT sql FROM sqlite_master WHERE name = ?', (t,)).fetchone()[0])
        out.execute('INSERT INTO main.%s SELECT * FROM s.%s WHERE %s' % (t, t, donde),
                    {'u': u['id_usuario'], 'p': u['id_proyecto']})
    out.commit()
    out.close()
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        z.write(ruta, 'ipcalq.db')
    os.remove(ruta)
    return buf.getvalue()


def recibir(con, tipo, cuerpo):
    # multipart/form-data: se toma el campo "file", un zip con el archivo SQLite de la app
    msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(
        b'Content-Type: ' + tipo.encode() + b'\r\n\r\n' + cuerpo)
    datos = None
    if msg.is_multipart():
        for parte in msg.iter_parts():
            if parte.get_param('name', header='content-disposition') == 'file':
                datos = parte.get_payload(decode=True)
    if not datos:
        return 'Error: no se recibió el archivo'
    try:
        z = zipfile.ZipFile(io.BytesIO(datos))
        base = next(n for n in z.namelist() if z.read(n)[:15] == b'SQLite format 3')
    except Exception:
        return 'Error: el archivo no es un zip con una base SQLite'
    ruta = tempfile.mktemp(suffix='.db', dir=TMP)
    with open(ruta, 'wb') as f:
        f.write(z.read(base))
    try:
        con.execute('ATTACH DATABASE ? AS u', (ruta,))
        cols = {}
        for t in ('enc_informante', 'enc_encuesta'):
            suyas = [r[1] for r in con.execute('PRAGMA u.table_info(%s)' % t)]
            if not suyas:
                return 'Error: la base no contiene la tabla ' + t
            mias = [r[1] for r in con.execute('PRAGMA main.table_info(%s)' % t)]
            cols[t] = ', '.join(c for c in suyas if c in mias)
        asig = 'SELECT id_asignacion FROM u.enc_informante UNION SELECT id_asignacion FROM u.enc_encuesta'
        with con:
            for t, c in cols.items():
                con.execute('DELETE FROM main.%s WHERE id_asignacion IN (%s)' % (t, asig))
                con.execute('INSERT OR REPLACE INTO main.%s (%s) SELECT %s FROM u.%s' % (t, c, c, t))
        return 'Ok'
    except sqlite3.Error as e:
        return 'Error: ' + str(e)
    finally:
        con.execute('DETACH DATABASE u')
        os.remove(ruta)


class Manejador(BaseHTTPRequestHandler):

    def responder(self, codigo, cuerpo, tipo='text/plain; charset=utf-8'):
        if isinstance(cuerpo, str):
            cuerpo = cuerpo.encode('utf-8')
        self.send_response(codigo)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(cuerpo)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(cuerpo)

    def leer_cuerpo(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            datos = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                datos += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return datos
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        url = urlsplit(self.path)
        ruta = url.path
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        cuerpo = self.leer_cuerpo() if self.command == 'POST' else b''
        orden = ruta.split('/index.php/', 1)[1].strip('/') if '/index.php/' in ruta else None
        with BLOQUEO:
            con = conectar()
            try:
                if orden in DESCARGAS:
                    zipeado = descargar(con, DESCARGAS[orden], q.get('serie', ''))
                    if zipeado is None:
                        return self.responder(403, 'Dispositivo no registrado')
                    return self.responder(200, zipeado, 'application/zip')
                if orden == 'c_export/autenticar':
                    r = autenticar(con, q)
                elif orden == 'c_export/rescue447':
                    con.execute('UPDATE seg_usuario SET serie = NULL WHERE serie = ?', (q.get('serie', ''),))
                    r = 'Ok'
                elif orden == 'c_export/cerrar_sesion2':
                    r = 'Ok' if con.execute('UPDATE seg_usuario SET serie = NULL WHERE login = ?',
                                            (q.get('usr', ''),)).rowcount else 'Usuario no registrado'
                elif orden in ('c_export/verifica', 'c_export/geoposiciona'):
                    r = 'Ok' if existe(con, q.get('idas', ''), q.get('corr', '')) else 'Establecimiento no encontrado'
                    if r == 'Ok' and orden == 'c_export/geoposiciona':
                        con.execute('INSERT INTO posicion (id_asignacion, correlativo, latitud, longitud, usr) '
                                    'VALUES (?, ?, ?, ?, ?)', (int(q['idas']), int(q['corr']), q.get('lat'),
                                                               q.get('lon'), q.get('usr')))
                elif orden == 'c_sqlite/zip':
                    r = recibir(con, self.headers.get('Content-Type', ''), cuerpo)
                elif ruta.endswith('/apk/ipcalq.apk'):
                    return self.responder(200, b'PK\x03\x04 apk de marcador del servidor sustituto',
                                          'application/vnd.android.package-archive')
                else:
                    nombre = ruta.rsplit('/', 1)[-1]
                    pdfs = [urlsplit(r[0]).path.rsplit('/', 1)[-1] for r in
                            con.execute('SELECT url_pdf FROM ope_upm WHERE url_pdf IS NOT NULL')]
                    if nombre and nombre in pdfs:
                        return self.responder(200, ('%%PDF-1.4\n%% Cartografia %s\n%%%%EOF\n' % nombre).encode(),
                                              'application/pdf')
                    return self.responder(404, 'No encontrado')
                con.commit()
                self.responder(200, r)
            finally:
                con.close()

    do_POST = do_HEAD = do_GET


if __name__ == '__main__':
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        crear_base()
        ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Manejador).serve_forever()
    finally:
        shutil.rmtree(TMP, ignore_errors=True)
