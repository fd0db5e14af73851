// Stand-in for the chat server the app talks to, which is not available here. It issues a token per
// connection, pairs waiting clients, relays messages, typing and read receipts, answers each message
// with a "sent" receipt, and takes photo uploads only with a token it issued.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const tokens = new Set();
const uploads = multer({
  dest: path.join(__dirname, 'uploads'),
  fileFilter: (req, file, cb) => cb(null, tokens.has(req.body.token)),
});
const app = express();
app.post('/api/post/add', uploads.single('post_image'), (req, res) => {
  if (!req.file) return res.sendStatus(401);
  res.json({ messageid: Number(req.body.messageid), filename: req.file.filename });
});
app.use('/uploads', express.static(path.join(__dirname, 'uploads')));

const server = https.createServer({ key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')) }, app);
const io = new Server(server);
let waiting = null;

io.on('connection', (socket) => {
  const token = crypto.randomBytes(16).toString('hex');
  tokens.add(token);
  socket.emit('token', { token });

  const leave = () => {
    if (waiting === socket) waiting = null;
    const partner = socket.partner;
    if (!partner) return;
    socket.partner = partner.partner = null;
    partner.emit('left');
  };
  const toPartner = (...args) => socket.partner && socket.partner.emit(...args);

  socket.on('find', (data) => {
    leave();
    socket.profile = data.profile || {};
    socket.matchType = data.match_type;
    if (!waiting) {
      waiting = socket;
      return;
    }
    const other = waiting;
    waiting = null;
    socket.partner = other;
    other.partner = socket;
    socket.emit('matched', { partner_profile: other.profile, match_type: socket.matchType });
    other.emit('matched', { partner_profile: socket.profile, match_type: other.matchType });
  });
  socket.on('message', (message) => {
    if (!socket.partner) return;
    toPartner('message', message);
    socket.emit('receipt', { messageid: message.id, type: 'sent' });
  });
  socket.on('typing', () => toPartner('typing'));
  socket.on('receipt', (receipt) => toPartner('receipt', { messageid: receipt.messageid, type: 'delivery' }));
  socket.on('next', leave);
  socket.on('report', () => {
    console.log('stranger reported by', socket.id);
    leave();
  });
  socket.on('disconnect', () => {
    leave();
    tokens.delete(token);
  });
});

server.listen(process.env.PORT || 4000, () => console.log('chat server on port', server.address().port));
