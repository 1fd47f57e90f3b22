// Local stand-in for the app's servers, bound to 127.0.0.1: CouchDB-compatible databases (express-pouchdb
// with the in-memory adapter) seeded from seed/, and the plain routes the jobs call. Usage: node server.js [port]
'use strict';
const fs = require('fs');
const path = require('path');
const express = require('express');
const multer = require('multer');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'))
  .defaults({ adapter: 'memory' });

const port = Number(process.argv[2] || process.env.LOCAL_SERVER_PORT || 5984);
const base = `http://127.0.0.1:${port}`;
const app = express();
const state = { uploads: [], podcastRequests: [], podcastFail: false, streamsDown: false };

// the host's network switch for audio: while down, every .wav request is cut off as an unreachable server's would be
app.use((req, res, next) => (state.streamsDown && req.path.endsWith('.wav') ? req.socket.destroy() : next()));
app.post('/streams/down', express.json(), (req, res) => { state.streamsDown = !!req.body.down; res.json({ down: state.streamsDown }); });

app.use('/static', express.static(path.join(__dirname, 'static')));

// a live stream: 8 kHz 8-bit mono WAV (a 440 Hz tone) sent at the rate it plays, until the client goes away
app.get('/live.wav', (req, res) => {
  const rate = 8000;
  const header = Buffer.alloc(44);
  header.write('RIFF', 0); header.writeUInt32LE(0xffffffff, 4); header.write('WAVE', 8); header.write('fmt ', 12);
  header.writeUInt32LE(16, 16); header.writeUInt16LE(1, 20); header.writeUInt16LE(1, 22); header.writeUInt32LE(rate, 24);
  header.writeUInt32LE(rate, 28); header.writeUInt16LE(1, 32); header.writeUInt16LE(8, 34); header.write('data', 36); header.writeUInt32LE(0xffffffff - 36, 40);
  // a client that asks for ICY metadata gets the stream title after every second of audio (as a radio server does)
  const icy = req.headers['icy-metadata'] === '1';
  res.writeHead(200, icy ? { 'Content-Type': 'audio/wav', 'icy-metaint': String(rate), 'icy-name': 'Local Radio' } : { 'Content-Type': 'audio/wav' });
  let sample = 0;
  let sinceTitle = 0;
  const send = (bytes) => {
    if (!icy) return res.write(bytes);
    while (bytes.length > 0) {
      const part = bytes.subarray(0, rate - sinceTitle);
      res.write(part);
      sinceTitle += part.length;
      bytes = bytes.subarray(part.length);
      if (sinceTitle === rate) {
        const text = Buffer.from(`StreamTitle='Local Tone ${Math.floor(sample / rate)}';`);
        const block = Buffer.alloc(1 + 16 * Math.ceil(text.length / 16));
        block[0] = (block.length - 1) / 16;
        text.copy(block, 1);
        res.write(block);
        sinceTitle = 0;
      }
    }
  };
  send(header);
  const chunk = () => {
    const data = Buffer.alloc(rate / 10);
    for (let i = 0; i < data.length; i++, sample++) data[i] = 128 + Math.round(60 * Math.sin(2 * Math.PI * 440 * sample / rate));
    send(data);
  };
  for (let i = 0; i < 30; i++) chunk();
  const timer = setInterval(chunk, 100);
  req.on('close', () => clearInterval(timer));
});

// now-playing metadata and the Android Auto song info for ?c=<channel key>
app.get('/nowplaying', (req, res) => res.json({ title: 'Local Tone', artist: 'Local Server', cover: `${base}/static/cover.png` }));
app.get('/songinfo', (req, res) => {
  if (!req.query.c) return res.status(400).json({ error: 'missing c' });
  res.json({ title: `Song on ${req.query.c}`, artist: 'Local Server', cover: `${base}/static/cover.png` });
});

// echo for system.sendcustomget / sendcustompost
app.all('/echo', express.text({ type: '*/*' }), (req, res) => {
  res.json({ method: req.method, query: req.query, headers: req.headers, body: typeof req.body === 'string' ? req.body : '' });
});

// multipart upload: keeps what it receives; /upload/fail always answers 500
const upload = multer({ storage: multer.memoryStorage() });
app.post('/upload', upload.any(), (req, res) => {
  state.uploads.push({ fields: req.body, files: (req.files || []).map(f => ({ field: f.fieldname, name: f.originalname, size: f.size })) });
  res.status(200).json({ status: 'ok' });
});
app.post('/upload/fail', (req, res) => res.status(500).json({ error: 'upload failed' }));
app.get('/upload/received', (req, res) => res.json(state.uploads));

// podcast subscription API of the console: <console_url>/podcast/(un)subscribe
app.post('/console/:appId/podcast/:action(subscribe|unsubscribe)', express.json(), (req, res) => {
  if (state.podcastFail) return res.status(503).json({ error: 'unavailable' });
  state.podcastRequests.push({ appId: req.params.appId, action: req.params.action, body: req.body });
  res.json({ status: 'ok' });
});
app.get('/console/requests', (req, res) => res.json(state.podcastRequests));
app.post('/console/fail', express.json(), (req, res) => { state.podcastFail = !!req.body.fail; res.json({ fail: state.podcastFail }); });

// the document databases, at the root as CouchDB serves them
app.use('/', require('express-pouchdb')(PouchDB, { mode: 'minimumForPouchDB', inMemoryConfig: true }));

async function seed() {
  const seedDir = path.join(__dirname, 'seed');
  for (const name of ['data_files', 'images']) {
    const db = new PouchDB(name);
    const docs = JSON.parse(fs.readFileSync(path.join(seedDir, `${name}.json`), 'utf8'));
    for (const doc of docs) {
      for (const attachment of Object.values(doc._attachments || {})) {
        attachment.data = fs.readFileSync(path.join(seedDir, attachment.file)).toString('base64');
        delete attachment.file;
      }
      const text = JSON.stringify(doc).split('${base}').join(base);
      await db.put(JSON.parse(text));
    }
  }
}

seed().then(() => app.listen(port, '127.0.0.1', () => console.log(`local server on ${base}`)))
  .catch(err => { console.error(err); process.exit(1); });
