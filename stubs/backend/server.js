// Stand-in for the doctors' backend server that the app reaches through APIService (Retrofit,
// paths under BASE_URL = http://127.0.0.1:<port>/api/). The real server cannot be had, so this
// small in-memory server does the same work for the endpoints the app calls. Node.js standard
// library only. Start: node stubs/backend/server.js <port>   (listens on 127.0.0.1 only)
// Environment (all optional):
//   CATALOGUE=<file>           drug catalogue seed (default: catalogue.json next to this file)
//   P_AUTH_TOKEN=<value>       value `register` expects in its P-Auth-Token header
//                              (default YOUR_P_AUTH_TOKEN, the value APIService sends)
//   RATE_LIMIT_PER_MIN=<n>     company/generic/brand requests allowed per token per minute;
//                              over it the answer is 429 with Retry-After (seconds). 0 = off.
//   RATE_LIMIT_WINDOW_MS=<n>   length of that rate-limit window in ms (default 60000, a minute)
'use strict';

const http = require('node:http');
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');

const portArg = process.argv[2] === undefined ? '8089' : process.argv[2];
if (!/^\d+$/.test(portArg) || Number(portArg) > 65535) {
  console.error('usage: node server.js <port>');
  process.exit(2);
}
const P_AUTH_TOKEN = process.env.P_AUTH_TOKEN || 'YOUR_P_AUTH_TOKEN';
const RATE_LIMIT_PER_MIN = Math.max(0, parseInt(process.env.RATE_LIMIT_PER_MIN || '0', 10) || 0);
const RATE_LIMIT_WINDOW_MS = Math.max(1, parseInt(process.env.RATE_LIMIT_WINDOW_MS || '60000', 10) || 60000);
const MAX_BODY = 10 * 1024 * 1024;

const catalogue = JSON.parse(
  fs.readFileSync(process.env.CATALOGUE || path.join(__dirname, 'catalogue.json'), 'utf8'));

// ---- in-memory state ----
const accounts = new Map();       // id -> account
const tokens = new Map();         // api token -> account id
const prescriptions = new Map();  // id -> prescription (with owner and drugs)
const photos = new Map();         // file name -> { type, data }
const rateWindows = new Map();    // token -> { start, count }
let nextAccountId = 1;
let nextPrescriptionId = 1;
let nextDrugId = 1;

class HttpError extends Error {
  constructor(status, body, headers) {
    super(typeof body === 'string' ? body : JSON.stringify(body));
    this.status = status;
    this.body = typeof body === 'string' ? { success: 'false', message: body } : body;
    this.headers = headers || {};
  }
}

function now() {
  const d = new Date();
  const p = (n) => String(n).padStart(2, '0');
  return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())} ` +
    `${p(d.getHours())}:${p(d.getMinutes())}:${p(d.getSeconds())}`;
}

function send(res, status, obj, headers) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, Object.assign({
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': body.length,
  }, headers || {}));
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) {
        reject(new HttpError(413, 'Request body too large'));
        req.destroy();
        return;
      }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function contentType(req) {
  return String(req.headers['content-type'] || '').toLowerCase();
}

function parseJson(buf) {
  const text = buf.toString('utf8').trim();
  if (text === '') return {};
  try {
    const v = JSON.parse(text);
    if (v === null || typeof v !== 'object' || Array.isArray(v)) throw new Error('not an object');
    return v;
  } catch (e) {
    throw new HttpError(400, 'Invalid JSON body');
  }
}

// A JSON or form body read through the same two calls: one(key) and all(key).
function fieldsOf(req, buf) {
  if (contentType(req).startsWith('application/x-www-form-urlencoded')) {
    const params = new URLSearchParams(buf.toString('utf8'));
    return {
      one: (k) => (params.has(k) ? params.get(k) : undefined),
      all: (k) => (params.has(k + '[]') ? params.getAll(k + '[]') : params.getAll(k)),
    };
  }
  const obj = parseJson(buf);
  const asList = (v) => (v === undefined || v === null ? [] : Array.isArray(v) ? v : [v]);
  return {
    one: (k) => (obj[k] === undefined || obj[k] === null ? undefined : obj[k]),
    all: (k) => asList(obj[k + '[]'] !== undefined ? obj[k + '[]'] : obj[k]).map((v) =>
      (v === null ? '' : String(v))),
  };
}

function str(v) {
  return v === undefined || v === null ? '' : String(v).trim();
}

function parseMultipart(buf, ctype) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(ctype);
  if (!m) throw new HttpError(400, 'Missing multipart boundary');
  const boundary = Buffer.from('--' + (m[1] || m[2]).trim());
  const delimiter = Buffer.concat([Buffer.from('\r\n'), boundary]);
  const parts = [];
  let pos = buf.indexOf(boundary);
  if (pos === -1) throw new HttpError(400, 'Malformed multipart body');
  for (;;) {
    pos += boundary.length;
    if (buf[pos] === 0x2d && buf[pos + 1] === 0x2d) break; // closing "--"
    if (buf[pos] === 0x0d && buf[pos + 1] === 0x0a) pos += 2;
    const headerEnd = buf.indexOf('\r\n\r\n', pos);
    if (headerEnd === -1) throw new HttpError(400, 'Malformed multipart body');
    const next = buf.indexOf(delimiter, headerEnd + 4);
    if (next === -1) throw new HttpError(400, 'Malformed multipart body');
    const headers = buf.slice(pos, headerEnd).toString('utf8');
    const disp = /content-disposition:([^\r\n]*)/i.exec(headers);
    const name = disp && /\bname="([^"]*)"/i.exec(disp[1]);
    const filename = disp && /\bfilename="([^"]*)"/i.exec(disp[1]);
    const type = /content-type:\s*([^\r\n;]*)/i.exec(headers);
    parts.push({
      name: name ? name[1] : '',
      filename: filename ? filename[1] : null,
      type: type ? type[1].trim() : '',
      data: buf.slice(headerEnd + 4, next),
    });
    pos = next + 2;
  }
  return parts;
}

function sniffImageType(data) {
  if (data.length >= 8 && data.slice(0, 8).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]))) return 'image/png';
  if (data.length >= 3 && data[0] === 0xff && data[1] === 0xd8 && data[2] === 0xff) return 'image/jpeg';
  if (data.length >= 6 && /^GIF8[79]a$/.test(data.slice(0, 6).toString('latin1'))) return 'image/gif';
  if (data.length >= 12 && data.slice(0, 4).toString('latin1') === 'RIFF' &&
      data.slice(8, 12).toString('latin1') === 'WEBP') return 'image/webp';
  if (data.length >= 2 && data[0] === 0x42 && data[1] === 0x4d) return 'image/bmp';
  return null;
}

const EXT_OF = { 'image/png': 'png', 'image/jpeg': 'jpg', 'image/gif': 'gif', 'image/webp': 'webp', 'image/bmp': 'bmp' };

// ---- accounts ----
function hashPassword(password, salt) {
  return crypto.scryptSync(password, salt, 32).toString('hex');
}

function profileOf(a) {
  return {
    id: a.id, name: a.name, email: a.email, phone: a.phone, details: a.details,
    designation: a.designation, organization: a.organization, bmdc: a.bmdc, photo: a.photo,
  };
}

function findByEmail(email) {
  const e = email.toLowerCase();
  for (const a of accounts.values()) if (a.email.toLowerCase() === e) return a;
  return null;
}

function issueToken(account) {
  const token = crypto.randomBytes(30).toString('hex');
  tokens.set(token, account.id);
  return token;
}

function authenticate(req) {
  const m = /^Bearer\s+(\S+)\s*$/i.exec(String(req.headers.authorization || ''));
  const account = m && tokens.has(m[1]) ? accounts.get(tokens.get(m[1])) : null;
  if (!account) throw new HttpError(401, { success: 'false', message: 'Unauthenticated.' });
  return { account, token: m[1] };
}

const EMAIL_RE = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

function register(req, buf) {
  if (req.headers['p-auth-token'] !== P_AUTH_TOKEN) {
    throw new HttpError(401, { success: 'false', message: 'Invalid P-Auth-Token.' });
  }
  const b = parseJson(buf);
  const errors = {};
  const email = str(b.email);
  const password = b.password === undefined || b.password === null ? '' : String(b.password);
  if (str(b.name) === '') errors.name = ['The name field is required.'];
  if (email === '') errors.email = ['The email field is required.'];
  else if (!EMAIL_RE.test(email)) errors.email = ['The email must be a valid email address.'];
  else if (findByEmail(email)) errors.email = ['The email has already been taken.'];
  if (password.length < 6) errors.password = ['The password must be at least 6 characters.'];
  else if (b.password_confirmation !== undefined && b.password_confirmation !== null &&
           String(b.password_confirmation) !== password) {
    errors.password = ['The password confirmation does not match.'];
  }
  if (Object.keys(errors).length) return [200, { success: 'false', message: errors }];

  const salt = crypto.randomBytes(16).toString('hex');
  const account = {
    id: nextAccountId++, email, salt, passwordHash: hashPassword(password, salt),
    name: str(b.name), phone: str(b.phone), details: str(b.details),
    designation: str(b.designation), organization: str(b.organization), bmdc: str(b.bmdc),
    photo: '', created_at: now(),
  };
  accounts.set(account.id, account);
  return [200, Object.assign({ success: 'true', message: 'Registration successful', api_token: issueToken(account) }, profileOf(account))];
}

function login(req, buf) {
  const b = parseJson(buf);
  const email = str(b.email);
  const password = b.password === undefined || b.password === null ? '' : String(b.password);
  if (email === '' || password === '') {
    return [200, { success: 'false', message: 'The email and password fields are required.' }];
  }
  const account = findByEmail(email);
  const ok = account && crypto.timingSafeEqual(
    Buffer.from(hashPassword(password, account.salt), 'hex'), Buffer.from(account.passwordHash, 'hex'));
  if (!ok) return [200, { success: 'false', message: 'These credentials do not match our records.' }];
  return [200, Object.assign({ success: 'true', message: 'Login successful', api_token: issueToken(account) }, profileOf(account))];
}

function updateProfile(req, buf) {
  const { account } = authenticate(req);
  const b = parseJson(buf);
  if (b.email !== undefined && b.email !== null) {
    const email = str(b.email);
    const other = email === '' ? null : findByEmail(email);
    if (email === '' || !EMAIL_RE.test(email)) {
      return [200, { success: 'false', message: { email: ['The email must be a valid email address.'] } }];
    }
    if (other && other.id !== account.id) {
      return [200, { success: 'false', message: { email: ['The email has already been taken.'] } }];
    }
    account.email = email;
  }
  for (const k of ['name', 'phone', 'details', 'designation', 'organization', 'bmdc']) {
    if (b[k] !== undefined && b[k] !== null) account[k] = str(b[k]);
  }
  return [200, Object.assign({ success: 'true', message: 'Profile updated' }, profileOf(account))];
}

function uploadPhoto(req, buf) {
  const { account } = authenticate(req);
  const ctype = String(req.headers['content-type'] || '');
  if (!/^multipart\/form-data/i.test(ctype)) throw new HttpError(415, 'Expected multipart/form-data');
  const part = parseMultipart(buf, ctype).find((p) => p.name === 'photo');
  if (!part || part.data.length === 0) {
    return [422, { success: 'false', message: { photo: ['The photo field is required.'] } }];
  }
  const type = sniffImageType(part.data);
  if (!type) return [422, { success: 'false', message: { photo: ['The photo must be an image.'] } }];
  const name = crypto.randomBytes(12).toString('hex') + '.' + EXT_OF[type];
  photos.set(name, { type, data: Buffer.from(part.data) });
  const old = /\/photos\/([0-9a-f]+\.[a-z]+)$/.exec(account.photo || '');
  if (old) photos.delete(old[1]);
  const host = /^[A-Za-z0-9.\-:[\]]+$/.test(req.headers.host || '') ? req.headers.host : `127.0.0.1:${boundPort}`;
  account.photo = `http://${host}/photos/${name}`;
  return [200, { success: 'true', message: 'Photo updated', photo: account.photo }];
}

// ---- prescriptions ----
const DRUG_FIELDS = ['brand_id', 'brand_name', 'generic_name', 'form', 'strength', 'dose', 'duration', 'notes'];
const DATE_RE = /^\d{4}-\d{2}-\d{2}( \d{2}:\d{2}(:\d{2})?)?$/;

function toIntOrNull(v) {
  const s = str(v);
  return /^-?\d+$/.test(s) ? parseInt(s, 10) : null;
}

function readPrescription(f) {
  const p = {};
  for (const k of ['date', 'name', 'phone', 'age', 'sex', 'cc', 'investigation', 'note', 'weight']) p[k] = str(f.one(k));
  const errors = {};
  if (p.date === '') errors.date = ['The date field is required.'];
  else if (!DATE_RE.test(p.date)) errors.date = ['The date must be a date like 2020-05-03.'];
  if (p.name === '') errors.name = ['The name field is required.'];
  if (Object.keys(errors).length) throw new HttpError(422, { success: 'false', message: errors });
  const cols = {};
  let count = 0;
  for (const k of DRUG_FIELDS) {
    cols[k] = f.all(k);
    count = Math.max(count, cols[k].length);
  }
  p.drugs = [];
  for (let i = 0; i < count; i++) {
    const d = {};
    for (const k of DRUG_FIELDS) d[k] = cols[k][i] === undefined ? '' : String(cols[k][i]);
    d.brand_id = toIntOrNull(d.brand_id);
    p.drugs.push(d);
  }
  return p;
}

function storePrescription(account, id, p, createdAt) {
  const ts = now();
  const stored = {
    id, user_id: account.id,
    date: p.date, name: p.name, phone: p.phone, age: p.age, sex: p.sex, cc: p.cc,
    investigation: p.investigation, note: p.note, weight: p.weight,
    created_at: createdAt || ts, updated_at: ts,
    drugs: p.drugs.map((d) => Object.assign({ id: nextDrugId++, prescription_id: id }, d, { created_at: ts, updated_at: ts })),
  };
  prescriptions.set(id, stored);
  return stored;
}

function prescriptionOut(p) {
  return {
    id: p.id, date: p.date, name: p.name, phone: p.phone, age: p.age,
    sex: toIntOrNull(p.sex) === null ? 0 : toIntOrNull(p.sex), cc: p.cc,
    investigation: p.investigation, note: p.note, weight: p.weight,
    created_at: p.created_at, updated_at: p.updated_at,
    drugs: p.drugs.map((d) => ({
      id: d.id, prescription_id: d.prescription_id, brand_id: d.brand_id, brand_name: d.brand_name,
      generic_name: d.generic_name, form: d.form, strength: d.strength, dose: d.dose,
      duration: d.duration, notes: d.notes, created_at: d.created_at, updated_at: d.updated_at,
    })),
  };
}

function ownPrescription(account, rawId) {
  const id = toIntOrNull(rawId);
  const p = id === null ? null : prescriptions.get(id);
  return p && p.user_id === account.id ? p : null;
}

function savePrescription(req, buf) {
  const { account } = authenticate(req);
  const p = readPrescription(fieldsOf(req, buf));
  const stored = storePrescription(account, nextPrescriptionId++, p);
  return [200, { success: 'true', message: 'Prescription saved', id: stored.id }];
}

function editPrescription(req, buf) {
  const { account } = authenticate(req);
  const f = fieldsOf(req, buf);
  const existing = ownPrescription(account, f.one('id'));
  if (!existing) throw new HttpError(404, 'Prescription not found');
  const p = readPrescription(f);
  storePrescription(account, existing.id, p, existing.created_at);
  return [200, { success: 'true', message: 'Prescription updated', id: existing.id }];
}

function deletePrescription(req, buf) {
  const { account } = authenticate(req);
  const existing = ownPrescription(account, parseJson(buf).id);
  if (!existing) return [200, { success: 'false', message: 'Prescription not found' }];
  prescriptions.delete(existing.id);
  return [200, { success: 'true', message: 'Prescription deleted', id: existing.id }];
}

// ---- paging ----
function pageNumber(url) {
  const n = parseInt(url.searchParams.get('page') || '1', 10);
  return Number.isFinite(n) && n >= 1 ? n : 1;
}

function pageLimit(...candidates) {
  for (const c of candidates) {
    const n = parseInt(str(c), 10);
    if (Number.isFinite(n) && n >= 1) return Math.min(n, 1000);
  }
  return 20;
}

function paged(list, page, limit, pathName) {
  const totalPages = Math.ceil(list.length / limit);
  const data = list.slice((page - 1) * limit, page * limit);
  const link = (n) => `/api/${pathName}?page=${n}`;
  return {
    data,
    meta: {
      pagination: {
        total: list.length, count: data.length, per_page: limit,
        current_page: page, total_pages: totalPages,
        links: page < totalPages ? { next: link(page + 1) } : {},
      },
    },
    links: page < totalPages ? { next: link(page + 1) } : {},
  };
}

function sinceDate(b) {
  const date = str(b.date);
  if (date !== '' && !DATE_RE.test(date)) {
    throw new HttpError(422, { success: 'false', message: { date: ['The date must be a date like 2020-05-03.'] } });
  }
  return date;
}

function listPrescriptions(req, buf, url) {
  const { account } = authenticate(req);
  const b = parseJson(buf);
  const date = sinceDate(b);
  const list = [...prescriptions.values()]
    .filter((p) => p.user_id === account.id && p.updated_at > date)
    .sort((x, y) => x.id - y.id)
    .map(prescriptionOut);
  return [200, { insert: paged(list, pageNumber(url), pageLimit(b.limit, req.headers.limit), 'prescription') }];
}

const CATALOGUE_SHAPES = {
  company: {
    entries: catalogue.companies,
    insert: (e) => ({ id: e.id, name: e.name, created_at: e.created_at, updated_at: e.updated_at }),
    update: (e) => ({ company_id: e.id, company_name: e.name, created_at: e.created_at, updated_at: e.updated_at }),
  },
  generic: {
    entries: catalogue.generics,
    insert: (e) => ({ id: e.id, name: e.name, created_at: e.created_at, updated_at: e.updated_at }),
    update: (e) => ({ generic_id: e.id, generic_name: e.name, created_at: e.created_at, updated_at: e.updated_at }),
  },
  brand: {
    entries: catalogue.brands,
    insert: (e) => ({
      id: e.id, name: e.name, generic_id: e.generic_id, company_id: e.company_id, form: e.form,
      strength: e.strength, packsize: e.packsize, price: e.price, created_at: e.created_at, updated_at: e.updated_at,
    }),
    update: (e) => ({
      brand_id: e.id, brand_name: e.name, generic_id: e.generic_id, company_id: e.company_id, form: e.form,
      strength: e.strength, packsize: e.packsize, price: e.price, created_at: e.created_at, updated_at: e.updated_at,
    }),
  },
};

function rateLimit(token) {
  if (RATE_LIMIT_PER_MIN <= 0) return;
  const t = Date.now();
  let w = rateWindows.get(token);
  if (!w || t - w.start >= RATE_LIMIT_WINDOW_MS) {
    w = { start: t, count: 0 };
    rateWindows.set(token, w);
  }
  w.count++;
  if (w.count > RATE_LIMIT_PER_MIN) {
    const retry = Math.max(1, Math.ceil((w.start + RATE_LIMIT_WINDOW_MS - t) / 1000));
    throw new HttpError(429, { message: 'Too Many Attempts.' }, { 'Retry-After': String(retry) });
  }
}

function catalogueList(kind) {
  const shape = CATALOGUE_SHAPES[kind];
  return (req, buf, url) => {
    const { token } = authenticate(req);
    rateLimit(token);
    const b = parseJson(buf);
    const date = sinceDate(b);
    const limit = kind === 'company' ? pageLimit(req.headers.limit, b.limit) : pageLimit(b.limit, req.headers.limit);
    const page = pageNumber(url);
    const byId = (x, y) => x.id - y.id;
    const inserted = shape.entries.filter((e) => e.created_at > date).sort(byId).map(shape.insert);
    const updated = shape.entries.filter((e) => e.created_at <= date && e.updated_at > date).sort(byId).map(shape.update);
    return [200, { insert: paged(inserted, page, limit, kind), update: paged(updated, page, limit, kind) }];
  };
}

const ROUTES = {
  register, login,
  profile: updateProfile,
  'profile/photo': uploadPhoto,
  prescription: listPrescriptions,
  'prescription/save': savePrescription,
  'prescription/edit': editPrescription,
  'prescription/delete': deletePrescription,
  company: catalogueList('company'),
  generic: catalogueList('generic'),
  brand: catalogueList('brand'),
};

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const photo = /^\/photos\/([0-9a-f]+\.[a-z]+)$/.exec(url.pathname);
  if (photo) {
    const p = photos.get(photo[1]);
    if (!p || (req.method !== 'GET' && req.method !== 'HEAD')) throw new HttpError(404, 'Not found');
    res.writeHead(200, { 'Content-Type': p.type, 'Content-Length': p.data.length });
    res.end(req.method === 'HEAD' ? undefined : p.data);
    return 200;
  }
  const m = /^\/api\/(.+?)\/?$/.exec(url.pathname);
  const route = m && ROUTES[m[1]];
  if (!route) throw new HttpError(404, 'Not found');
  if (req.method !== 'POST') throw new HttpError(405, 'Method not allowed', { Allow: 'POST' });
  const buf = await readBody(req);
  const [status, body] = route(req, buf, url);
  send(res, status, body);
  return status;
}

let boundPort = Number(portArg);
const server = http.createServer((req, res) => {
  handle(req, res).then((status) => {
    console.error(`${req.method} ${req.url} ${status}`);
  }, (err) => {
    const e = err instanceof HttpError ? err : new HttpError(500, 'Internal Server Error');
    if (!(err instanceof HttpError)) console.error(err);
    console.error(`${req.method} ${req.url} ${e.status}`);
    if (!res.headersSent) send(res, e.status, e.body, e.headers);
    else res.destroy();
  });
});

server.listen(Number(portArg), '127.0.0.1', () => {
  boundPort = server.address().port;
  console.log(`listening on http://127.0.0.1:${boundPort}/api/`);
});

function shutdown() {
  server.close(() => process.exit(0));
  server.closeAllConnections();
  setTimeout(() => process.exit(0), 2000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);
