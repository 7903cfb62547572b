(function (x, y) {
  var node = document.elementFromPoint(x * window.innerWidth, y * window.innerHeight);
  for (; node; node = node.parentElement) {
    if (node.scrollTop > 0) return false;
  }
  return (document.scrollingElement || document.documentElement).scrollTop <= 0;
})
