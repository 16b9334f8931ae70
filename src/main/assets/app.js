// The page's side of the app: it talks to MainActivity only through window.BramelorNative and
// hears back through window.bramelorEvent(type, value).
(function () {
  'use strict';
  // Channel ids are what play() accepts: [a-z0-9-]{1,80}
  var CHANNELS = [
    { id: 'news', name: 'Bramelor News' },
    { id: 'sport', name: 'Bramelor Sport' },
    { id: 'film', name: 'Bramelor Film' }
  ];
  var app = window.BramelorNative;
  var $ = function (id) { return document.getElementById(id); };
  var body = document.body, video = $('video'), list = $('channels');
  var tv = false, full = false, current = 0, noticeTimer = 0, menuTimer = 0;

  function tune(index) {
    current = (index + CHANNELS.length) % CHANNELS.length;
    var channel = CHANNELS[current];
    app.play(channel.id);
    app.metadata('Bramelor', channel.name);
    $('now').textContent = (current + 1) + '  ' + channel.name;
    [].forEach.call(list.children, function (button, i) { button.classList.toggle('on', i === current); });
  }

  // The video area's rectangle as fractions of the page size
  function sendBounds() {
    var r = video.getBoundingClientRect(), w = window.innerWidth, h = window.innerHeight;
    app.bounds(r.left / w, r.top / h, r.width / w, r.height / h,
      r.width > 0 && r.height > 0 && r.bottom > 0 && r.top < h);
  }

  function setFull(on) {
    if (full === on) return;
    full = on;
    body.classList.toggle('full', on);
    body.classList.remove('menu');
    app.setFullscreen(on);
    if (!on && !tv) app.portrait();
    sendBounds();
  }

  function showMenu() {
    body.classList.add('menu');
    if (!$('controls').contains(document.activeElement)) $('pause').focus();
    clearTimeout(menuTimer);
    menuTimer = setTimeout(function () { body.classList.remove('menu'); }, 6000);
  }

  // Focus moves between rows of visible buttons (update, controls, channels) and along a row
  function move(dx, dy) {
    var rows = [].map.call(document.querySelectorAll('.row'), function (row) {
      return [].filter.call(row.querySelectorAll('button'), function (b) { return b.offsetParent !== null; });
    }).filter(function (row) { return row.length; });
    var y = -1, x = 0;
    rows.forEach(function (row, i) {
      if (row.indexOf(document.activeElement) >= 0) { y = i; x = row.indexOf(document.activeElement); }
    });
    if (y < 0) { $('pause').focus(); return; }
    y = Math.max(0, Math.min(rows.length - 1, y + dy));
    rows[y][Math.max(0, Math.min(rows[y].length - 1, x + dx))].focus();
  }

  var shortcuts = {
    r: function () { app.live(); },
    g: function () { setFull(!full); },
    y: function () { app.checkUpdates(); },
    b: function () { app.openDiscord(); }
  };
  var keys = {
    ArrowUp: function () { move(0, -1); },
    ArrowDown: function () { move(0, 1); },
    ArrowLeft: function () { move(-1, 0); },
    ArrowRight: function () { move(1, 0); },
    Enter: function () { if (document.activeElement.click) document.activeElement.click(); },
    Back: function () { if (full) setFull(false); else app.exit(); },
    Menu: showMenu,
    PlayPause: function () { app.togglePause(); },
    ChannelUp: function () { tune(current + 1); },
    ChannelDown: function () { tune(current - 1); }
  };

  function onKey(key) {
    if (/^[1-9]$/.test(key)) {
      if (key <= CHANNELS.length) tune(key - 1);
    } else if (shortcuts[key]) {
      shortcuts[key]();
    } else if (keys[key]) {
      // In full screen the first arrow or Enter only brings the controls back
      if (full && !body.classList.contains('menu') && /^(Arrow|Enter)/.test(key)) showMenu();
      else keys[key]();
      if (full && body.classList.contains('menu')) showMenu();
    }
  }

  function setDevice(kind) {
    tv = kind === 'tv';
    body.classList.toggle('tv', tv);
    body.classList.toggle('touch', !tv);
    if (tv && !list.contains(document.activeElement)) $('pause').focus();
  }

  window.bramelorEvent = function (type, value) {
    if (type === 'device') {
      setDevice(value);
      sendBounds();
    }
    else if (type === 'status') $('status').textContent = value;
    else if (type === 'notice') {
      $('notice').textContent = value;
      clearTimeout(noticeTimer);
      noticeTimer = setTimeout(function () { $('notice').textContent = ''; }, 8000);
    } else if (type === 'playing') {
      $('pause').textContent = value === 'true' ? 'Pause' : 'Play';
    } else if (type === 'update') {
      var manifest = value === 'current' ? null : JSON.parse(value);
      $('update').hidden = !manifest;
      if (manifest) $('update-text').textContent = 'Bramelor ' + manifest.versionName + ' is available.';
      sendBounds();
    } else if (type === 'layout' || type === 'resume') {
      sendBounds();
    } else if (type === 'key') {
      onKey(value);
    }
  };

  CHANNELS.forEach(function (channel, i) {
    var button = document.createElement('button');
    button.textContent = (i + 1) + '  ' + channel.name;
    button.onclick = function () { tune(i); };
    list.appendChild(button);
  });
  $('pause').onclick = function () { app.togglePause(); };
  $('live').onclick = shortcuts.r;
  $('full').onclick = shortcuts.g;
  $('updates').onclick = shortcuts.y;
  $('update-now').onclick = shortcuts.y;
  $('discord').onclick = shortcuts.b;
  $('pip').onclick = function () { app.pip(); };
  $('rotate').onclick = function () { app.rotate(); };
  $('exit').onclick = function () { app.exit(); };
  video.onclick = function () {
    if (!full) setFull(true);
    else if (body.classList.contains('menu')) body.classList.remove('menu');
    else showMenu();
  };
  window.addEventListener('resize', sendBounds);

  setDevice(app.isTv() ? 'tv' : 'touch');
  $('pip').hidden = !app.canPip();
  app.ready();
  tune(0);
  sendBounds();
}());
