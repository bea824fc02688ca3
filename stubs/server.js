// Stand-in for the app's backend, which can't be had: the PHP API under /app/index.php (http 80,
// https 443), the uploaded photos under /member/, and the socket.io 0.9 chat (namespace /manager on
// 3000), all kept in the MariaDB database diosting. Verification codes and temporary passwords are
// written to this server's log instead of being sent by SMS or mail.
'use strict';
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const mysql = require('mysql');

const RUN = path.join(__dirname, 'run');
const MEMBER = path.join(RUN, 'member');
fs.mkdirSync(MEMBER, { recursive: true });

const db = mysql.createPool({
  host: '127.0.0.1', user: 'DB_USER', password: 'DB_PASSWORD', database: 'diosting',
  charset: 'utf8mb4', dateStrings: true, connectionLimit: 5,
});
const query = (sql, values) => new Promise((resolve, reject) =>
  db.query(sql, values, (err, rows) => (err ? reject(err) : resolve(rows))));

const hash = (pw) => crypto.createHash('sha256').update(String(pw)).digest('hex');
const randomDigits = (n) => String(crypto.randomInt(0, 10 ** n)).padStart(n, '0');
const PROFILE = ['sex', 'job', 'salary', 'hobby', 'height', 'blood', 'religion', 'area', 'career', 'school',
  'introduce', 'nick', 'birthday', 'email', 'hp', 'file', 'file1', 'file2', 'file3', 'file4'];

class Reply { constructor(status, body) { this.status = status; this.body = body; } }

async function userByToken(token) {
  const rows = await query('SELECT * FROM users WHERE token = ?', [String(token || '')]);
  if (!token || rows.length === 0) throw new Reply(401, { error: 'invalid user_token' });
  return rows[0];
}

async function nickTaken(nick, idx) {
  const rows = await query('SELECT idx FROM users WHERE nick = ? AND idx <> ?', [nick, idx]);
  return rows.length > 0;
}

async function updateUser(user, p, fields) {
  const set = fields.filter((f) => p[f] !== undefined);
  if (set.includes('nick') && await nickTaken(p.nick, user.idx)) throw new Reply(409, { error: 'nick already used' });
  if (set.length > 0) {
    await query('UPDATE users SET ' + set.map((f) => f + ' = ?').join(', ') + ' WHERE idx = ?',
      set.map((f) => p[f]).concat([user.idx]));
  }
  return { updated: true };
}

const routes = {
  'POST users/login': async (p) => {
    const rows = await query('SELECT idx FROM users WHERE id = ? AND pw_hash = ?', [p.id, hash(p.pw)]);
    if (rows.length === 0) return { logged_in: false, user_token: '' };
    const token = crypto.randomBytes(16).toString('hex');
    await query('UPDATE users SET token = ? WHERE idx = ?', [token, rows[0].idx]);
    return { logged_in: true, user_token: token };
  },
  'GET users/info': async (p) => {
    const user = await userByToken(p.user_token);
    const out = {};
    PROFILE.forEach((f) => { out[f] = user[f] === null ? '' : user[f]; });
    return { user: out };
  },
  'POST users/info': async (p) => updateUser(await userByToken(p.user_token), p, PROFILE),
  'POST users/check_approval': async (p) => {
    const rows = await query('SELECT state FROM users WHERE id = ?', [p.id]);
    return rows.length ? { state: rows[0].state } : { error: 'no such user' };
  },
  'POST users/check_exist_hp': async (p) =>
    ({ check_exist_hp: (await query('SELECT idx FROM users WHERE hp = ?', [p.hp])).length > 0 }),
  'POST util/verify_phone/request': async (p) => {
    if (!/^01\d{8,9}$/.test(p.phone_no || '')) return { requested: false };
    const code = randomDigits(6);
    await query('REPLACE INTO codes (phone_no, code) VALUES (?, ?)', [p.phone_no, code]);
    console.log('phone code ' + p.phone_no + ' ' + code);
    return { requested: true };
  },
  'POST util/verify_phone/verify': async (p) => {
    const rows = await query('SELECT code FROM codes WHERE phone_no = ? AND code = ?', [p.phone_no, p.verify_code]);
    if (rows.length) await query('DELETE FROM codes WHERE phone_no = ?', [p.phone_no]);
    return { verified: rows.length > 0 };
  },
  'POST users/check_exist_id': async (p) =>
    ({ check_exist_id: (await query('SELECT idx FROM users WHERE id = ?', [p.id])).length > 0 }),
  'POST users/preregister': async (p) => {
    if (!p.id || !p.pw) return { registered: false, user_token: '', error: 'id and pw needed' };
    if ((await query('SELECT idx FROM users WHERE id = ?', [p.id])).length) {
      return { registered: false, user_token: '', error: 'id already used' };
    }
    const token = crypto.randomBytes(16).toString('hex');
    await query('INSERT INTO users (id, pw_hash, name, hp, token, introduce) VALUES (?, ?, ?, ?, ?, \'\')',
      [p.id, hash(p.pw), p.name || '', p.hp || '', token]);
    return { registered: true, user_token: token };
  },
  'POST users/check_exist_email': async (p) =>
    ({ check_exist_email: (await query('SELECT idx FROM users WHERE email = ?', [p.email])).length > 0 }),
  'POST users/update_preregister': async (p) =>
    updateUser(await userByToken(p.user_token), p, ['sex', 'area', 'email', 'birthday', 'nick', 'file']),
  'POST users/find_pass': async (p) => {
    const rows = await query('SELECT idx, id FROM users WHERE name = ? AND email = ?', [p.name, p.email]);
    if (rows.length === 0) return { reissued: false };
    const temporary = crypto.randomBytes(4).toString('hex');
    await query('UPDATE users SET pw_hash = ? WHERE idx = ?', [hash(temporary), rows[0].idx]);
    console.log('temporary password ' + rows[0].id + ' ' + temporary);
    return { reissued: true };
  },
  'POST users/set_password': async (p) => {
    const user = await userByToken(p.user_token);
    if (user.id !== p.id || user.pw_hash !== hash(p.old_password)) return { updated: false };
    await query('UPDATE users SET pw_hash = ? WHERE idx = ?', [hash(p.new_password), user.idx]);
    return { updated: true };
  },
  'POST util/upload': async (p, file) => {
    if (!file || file.data.length === 0) return { uploaded: false };
    const filename = Date.now() + '_' + crypto.randomBytes(4).toString('hex') + path.extname(file.name || '.jpg');
    fs.writeFileSync(path.join(MEMBER, filename), file.data);
    return { uploaded: true, filename };
  },
};

async function board(method, route) {
  const m = /^board\/(\w+)(?:\/(\d+))?$/.exec(route);
  if (method !== 'GET' || !m) return undefined;
  if (m[2]) {
    const rows = await query('SELECT content FROM boards WHERE board = ? AND idx = ?', [m[1], m[2]]);
    if (rows.length === 0) throw new Reply(404, { error: 'no such post' });
    return { content: rows[0].content };
  }
  const items = await query('SELECT idx, nick, subject, date FROM boards WHERE board = ? ORDER BY idx DESC', [m[1]]);
  return { items };
}

// multipart/form-data: the fields and the first file
function multipart(body, type) {
  const boundary = Buffer.from('--' + /boundary=(?:"([^"]+)"|([^;]+))/.exec(type).slice(1).find(Boolean));
  const fields = {};
  let file = null;
  let start = body.indexOf(boundary);
  while (start >= 0) {
    const next = body.indexOf(boundary, start + boundary.length);
    if (next < 0) break;
    const part = body.slice(start + boundary.length + 2, next - 2);
    const split = part.indexOf('\r\n\r\n');
    const head = part.slice(0, split).toString('utf8');
    const data = part.slice(split + 4);
    const name = /name="([^"]*)"/.exec(head);
    const filename = /filename="([^"]*)"/.exec(head);
    if (filename) file = file || { name: filename[1], data };
    else if (name) fields[name[1]] = data.toString('utf8');
    start = next;
  }
  return { fields, file };
}

function handle(req, res) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const url = new URL(req.url, 'http://stub');
    const send = (status, body, type) => {
      res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8' });
      res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
    };
    if (url.pathname.startsWith('/member/')) {
      const file = path.join(MEMBER, path.basename(decodeURIComponent(url.pathname)));
      return fs.existsSync(file) ? send(200, fs.readFileSync(file), 'image/jpeg') : send(404, { error: 'no such file' });
    }
    const m = /^\/app\/index\.php\/(.*?)\/?$/.exec(url.pathname);
    if (!m) return send(404, { error: 'not found' });
    const body = Buffer.concat(chunks);
    const type = req.headers['content-type'] || '';
    let params = Object.fromEntries(url.searchParams);
    let file = null;
    if (type.startsWith('multipart/form-data')) {
      const parts = multipart(body, type);
      Object.assign(params, parts.fields);
      file = parts.file;
    } else {
      Object.assign(params, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));
    }
    try {
      const route = routes[req.method + ' ' + m[1]];
      const out = route ? await route(params, file) : await board(req.method, m[1]);
      if (out === undefined) return send(404, { error: 'no such route ' + m[1] });
      console.log(req.method + ' ' + m[1] + ' -> ' + JSON.stringify(out));
      send(200, out);
    } catch (e) {
      if (e instanceof Reply) return send(e.status, e.body);
      console.error(e);
      send(500, { error: String(e.message) });
    }
  });
}

http.createServer(handle).listen(80);
https.createServer({ key: fs.readFileSync(path.join(RUN, 'key.pem')), cert: fs.readFileSync(path.join(RUN, 'cert.pem')) },
  handle).listen(443);

// socket.io 0.9, namespace /manager: a user's room is the user's idx; an admin may join any room.
const chatServer = http.createServer((req, res) => { res.writeHead(404); res.end(); });
const io = require('socket.io').listen(chatServer, { log: false });
// AndroidAsync 1.4.1 listens on a new websocket only a moment after the upgrade's reply and loses a
// frame that comes before; without the default namespace's connect it never asks for /manager, so
// that connect is sent a moment after the upgrade.
const handleDefault = io.sockets.handlePacket;
io.sockets.handlePacket = function (sessid, packet) {
  if (packet.type !== 'connect') return handleDefault.call(this, sessid, packet);
  setTimeout(() => handleDefault.call(this, sessid, packet), 50);
};
chatServer.listen(3000);

io.of('/manager').on('connection', (socket) => {
  const ack = (fn, ...args) => { if (typeof fn === 'function') fn(...args); };
  socket.on('user:auth', async (data, fn) => {
    try {
      const rows = await query('SELECT * FROM users WHERE id = ?', [data && data.id]);
      if (rows.length === 0) return ack(fn, 'FAIL');
      socket.user = rows[0];
      ack(fn, 'OK', { idx: rows[0].idx });
    } catch (e) { console.error(e); ack(fn, 'FAIL'); }
  });
  socket.on('user:join', (data) => {
    const room = data && Number(data.idx);
    if (!socket.user || !(socket.user.admin || socket.user.idx === room)) return;
    socket.room = String(room);
    socket.join(socket.room);
    socket.broadcast.to(socket.room).emit('user:join', { nick: socket.user.nick, admin: socket.user.admin });
  });
  socket.on('user:chat', async (data, fn) => {
    if (!socket.room || !data || !data.message) return ack(fn, { status: 'FAIL' });
    try {
      // only an admitted member (or an admin) may talk; the operator may have changed the state
      const [u] = await query('SELECT * FROM users WHERE idx = ?', [socket.user.idx]);
      if (!u || !(u.admin || u.state === 1)) return ack(fn, { status: 'FAIL' });
      const r = await query('INSERT INTO chat_user_messages (room, chatter, admin, date, message, sex, nick) VALUES (?, ?, ?, NOW(), ?, ?, ?)',
        [Number(socket.room), u.id, u.admin, String(data.message), u.sex || '', u.nick || '']);
      const rows = await query('SELECT * FROM chat_user_messages WHERE idx = ?', [r.insertId]);
      socket.broadcast.to(socket.room).emit('user:chat', rows[0]);
      ack(fn, { status: 'OK' });
    } catch (e) { console.error(e); ack(fn, { status: 'FAIL' }); }
  });
  socket.on('disconnect', () => {
    if (socket.room) socket.broadcast.to(socket.room).emit('user:leave', { nick: socket.user.nick, admin: socket.user.admin });
  });
});

console.log('stub server listening on 80, 443 and 3000');
